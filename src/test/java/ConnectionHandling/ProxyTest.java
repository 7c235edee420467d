/*
 * Runs ConnectToProxy against a test peer that plays the proxy, and checks what is relayed in both
 * directions. The tests are ordered because they share the peer's session and its log of received
 * messages in ProxyPeer.all, and later tests build on earlier state. The first checks the
 * connection greeting, the middle ones relay handshakes, bookings and app functions for persons
 * 5001 to 5003, and the last two drop the connection to watch it come back.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.DAY;
import static ConnectionHandling.TestServer.MONTH;
import static ConnectionHandling.TestServer.PREV_MONTH;
import static ConnectionHandling.TestServer.PROXY_ID;
import static ConnectionHandling.TestServer.TODAY;
import static ConnectionHandling.TestServer.person;
import static ConnectionHandling.TestServer.rows;
import static ConnectionHandling.TestServer.sql;
import static ConnectionHandling.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.TestServer.ProxyPeer;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** ConnectToProxy as the program starts it, with a test peer in place of the proxy. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Person 5001, with app ID APP05001, is used by several of the ordered tests.
        person(5001, "Proxy, Paul", "APP05001", 1);
    }

    static String relay(String message, String id) throws Exception {
        return ProxyPeer.relay(message, id);
    }

    @Test
    @Order(1)
    void connectsWithItsIdAndPings() {
        // The first message the peer receives is the client id, and a ping follows later.
        assertEquals("clientid:" + PROXY_ID, ProxyPeer.all.get(0));
        assertTrue(ProxyPeer.all.contains("ping:" + PROXY_ID));
    }

    @Test
    @Order(2)
    void relaysTheHandshakesAndTheTerminalsCommands() throws Exception {
        // wss0001 relays an app handshake and wssT001 a terminal handshake, and both get the same
        // options answer as over HTTP.
        assertTrue(relay("wss0001:APP05001", "APP05001").startsWith("GET OPTION FROM:APP05001\r\n"));
        assertTrue(relay("wssT001:T5001", "T5001").startsWith("GET OPTION FROM:T5001\r\n"));
        sql("insert into commandq (sn, jobid, command1, command2) values ('T5001', '1', 'C:7001:DATA QUERY ', 'USERINFO')");
        // wssT003 fetches the queued command, which is command1 and command2 joined and ending in
        // a newline.
        assertEquals("C:7001:DATA QUERY USERINFO\n", relay("wssT003:T5001", "T5001"));
        // Once the command has been sent, it is marked as executed.
        assertEquals(List.of("T"), rows("select executed from commandq where sn='T5001'"));
    }

    @Test
    @Order(3)
    void relaysBookingsOfTheAppAndTheTerminals() throws Exception {
        // wss0002 relays an app booking, and the stub log then shows a calculation up to today for
        // 5001.
        String answer = relay("wss0002:APP05001:APP05001\t" + DAY + " 05:20:00\t7\t0\t0\t\t1", "APP05001");
        assertTrue(answer.startsWith("OK<1>#Proxy, Paul\n\n5:20 Anwesend\n"), answer);
        assertTrue(TestServer.stubCalls().contains("#" + TODAY + "#5001\n"));

        // wssT002 carries the Stamp 12 in front of the ATTLOG line.
        assertEquals("OK", relay("wssT002:T5001:12:5001\t" + DAY + " 07:00:00\t1\t1\t0", "T5001").trim());
        // The app's 05:20 becomes 320 with mc 0, and the terminal's 07:00 becomes 420 with mc 1.
        assertEquals(List.of("320|0", "420|1"), rows("select time, mc from bk" + MONTH + " where persid='5001' order by time"));
        assertEquals(List.of("12"), rows("select l_clockid from termdef where sn='T5001'"));

        String old = LocalDate.now().minusMonths(3).toString(); // a month without booking tables: stored nowhere, so no OK
        // A booking that can be stored nowhere answers empty instead of OK. This holds for the app
        // and for a terminal batch in which only the second line is old.
        assertEquals("", relay("wss0002:APP05001:APP05001\t" + old + " 05:20:00\t7\t0\t0\t\t1", "APP05001"));
        assertEquals("", relay("wssT002:T5001:13:5001\t" + DAY + " 07:30:00\t1\t1\t0\r\n5001\t" + old + " 07:30:00\t1\t1\t0", "T5001").trim());

        String xml = relay("wss8750001:X5001:<?xml version=\"1.0\"?><Message><Event>AdminLog_v2</Event><TransID>3</TransID></Message>", "X5001");
        // An XML event is answered with a Response that names the event and echoes its TransID.
        assertTrue(xml.contains("<Response>AdminLog_v2</Response>\r\n\t<TransID>3</TransID>"), xml);
    }

    @Test
    @Order(4)
    void appFunctionsAnswerThePresenceListAndStayBehindTheLicence() throws Exception {
        person(5002, "Proxy, Petra", "APP05002", 2);
        String list = relay("wss0003:APP05002:APP05002", "APP05002");
        // wss0003 answers the presence list, with Paul at 1 and Petra, who has not booked, at 0.
        assertTrue(list.contains("Proxy, Paul<#>1<CR>") && list.contains("Proxy, Petra<#>0<CR>"), list);
        // A second tab field filters the names.
        assertEquals("Proxy, Petra<#>0<CR>", relay("wss0003:APP05002:APP05002\tPetra", "APP05002"));
        // An unknown app ID answers empty.
        assertEquals("", relay("wss0003:NOBODY00:NOBODY00", "NOBODY00"));

        for (String function : List.of("wss0010", "wss0011", "wss0012")) {
            // These app functions, and GetCostCenters over HTTP, stay behind the licence and
            // answer <not support function>.
            assertEquals("<not support function>", relay(function + ":APP05001:APP05001", "APP05001"));
        }
        assertEquals("<not support function>", TestServer.post("/GetCostCenters", "APP05001").trim());
    }

    @Test
    @Order(5)
    void clockingsAreListedOverTheMonthsOfTheRange() throws Exception {
        person(5003, "Proxy, Pia", "APP05003", 1);
        sql("insert into bk" + PREV_MONTH + " (persid, date, time, orgtime, gstn, mc) values ('5003', " + PREV_MONTH + "28, 420, 420, 1, 0)",
                "insert into bk" + MONTH + " (persid, date, time, orgtime, gstn, mc) values ('5003', " + TODAY + ", 1000, 1000, 1, 1)");
        String today = TODAY + "<#>16:40<#>1<CR>";
        // A range starting on the first of the previous month covers both bk tables; 420 shows as
        // 7:00 and 1000 as 16:40.
        assertEquals(PREV_MONTH + "28<#>7:00<#>0<CR>" + today, relay("wss0030:APP05003:" + PREV_MONTH + "01:" + TODAY, "APP05003"));
        // Starting in the current month reads only this month's table.
        assertEquals(today, relay("wss0030:APP05003:" + MONTH + "01:" + TODAY, "APP05003"));
        assertEquals("", relay("wss0030:NOBODY:" + PREV_MONTH + "01:" + TODAY, "NOBODY"));
    }

    @Test
    @Order(6)
    void connectsAgainWhenTheProxyDrops() throws Exception {
        // Only messages after this index count, so an earlier ping cannot satisfy the wait.
        int seen = ProxyPeer.all.size();
        // Closing the peer's side must make the client reconnect and ping again.
        ProxyPeer.session.close();
        assertTrue(waitFor(50, () -> ProxyPeer.all.subList(seen, ProxyPeer.all.size()).contains("ping:" + PROXY_ID)));
        // Relaying works again over the new connection.
        assertTrue(relay("wssT001:T5001", "T5001").startsWith("GET OPTION FROM:T5001"));
    }

    @Test
    @Order(7)
    void connectsAgainAfterTheProxyWasUnreachableAndClosesTheTryItNeverConfirmed() throws Exception {
        // While refuse is set, the peer turns connection attempts away, and the wait ends once one
        // attempt was refused.
        ProxyPeer.refuse = true;
        int seen = ProxyPeer.all.size();
        ProxyPeer.session.close();
        try {
            assertTrue(waitFor(40, () -> ProxyPeer.refused > 0));
            ProxyPeer.refuse = false;
            // The peer now accepts connections but stays silent, so the client's attempt is never
            // confirmed.
            ProxyPeer.silent = true;
            // A clientid after the index shows that a new attempt was made.
            assertTrue(waitFor(40, () -> ProxyPeer.all.subList(seen, ProxyPeer.all.size()).contains("clientid:" + PROXY_ID)));
        } finally {
            // Resetting the flags in finally keeps a failed wait from leaving the peer refusing or
            // silent.
            ProxyPeer.refuse = false;
            ProxyPeer.silent = false;
        }
        // With the peer answering normally again, a ping must follow.
        assertTrue(waitFor(40, () -> ProxyPeer.all.subList(seen, ProxyPeer.all.size()).contains("ping:" + PROXY_ID)));
        // Exactly one session is open, so the unconfirmed attempt was closed rather than left
        // open.
        assertEquals(1, ProxyPeer.session.getOpenSessions().size());
    }
}
