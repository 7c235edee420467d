/*
 * Runs the leave-request messages wss0020 to wss0024 through TestServer.ProxyPeer.relay as three
 * person numbers and checks the answers and the requests table. The whole sequence is one test
 * because each step needs the record number and status that the earlier steps left.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.person;
import static ConnectionHandling.TestServer.rows;
import static ConnectionHandling.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ConnectionHandling.TestServer.ProxyPeer;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests from the app through the proxy (wss0020 to wss0024): post, own list, the manager's list, the decision. */
class RequestsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        person(6001, "Antrag, Anna", "APP06001", 1);
        person(6002, "Chefin, Carla", "APP06002", 1);
        person(6003, "Kollege, Kurt", "APP06003", 1);
        // Only 6001 gets a manager (6002), so 6003 acts as an unrelated colleague; the inserted
        // code U is the one code wss0020 is expected to list.
        sql("update persstam set manager=6002 where filenr=6001", "insert into requestcodes (code, name) values ('U', 'Urlaub')");
    }

    @Test
    void aRequestIsPostedListedAndDecidedByTheManagerAlone() throws Exception {
        assertEquals("U<#>Urlaub<CR>", ProxyPeer.relay("wss0020:APP06001", "APP06001"));
        assertEquals("OK", ProxyPeer.relay("wss0024:APP06001:1:U\t20270104\t20270108\tSki", "APP06001"));
        // A post with only a code and a start date gets an error answer, and the size check below
        // shows that it stored nothing.
        assertEquals("OK<1>#Antrag unvollständig!", ProxyPeer.relay("wss0024:APP06001:1:U\t20270104", "APP06001"));
        List<String> stored = rows("select rec_num from requests where persid='6001'");
        assertEquals(1, stored.size());
        String rec = stored.get(0);

        // While undecided, the own list ends with status 0; the manager's list instead carries the
        // person's name and the note.
        assertEquals(rec + "<#>1<#>U<#>20270104<#>20270108<#>0<CR>", ProxyPeer.relay("wss0021:APP06001:APP06001", "APP06001"));
        assertEquals(rec + "<#>Antrag, Anna<#>1<#>U<#>20270104<#>20270108<#>Ski<CR>",
                ProxyPeer.relay("wss0022:APP06002:APP06002", "APP06002"));
        // 6003 manages nobody, so the answer is an empty string.
        assertEquals("", ProxyPeer.relay("wss0022:APP06003:APP06003", "APP06003"));

        // A decision from someone who is not the manager is refused and leaves the status at 0.
        assertEquals("OK<1>#Keine Berechtigung für diesen Antrag!", ProxyPeer.relay("wss0023:APP06003:APP06003\t" + rec + "\t2", "APP06003"));
        assertEquals(List.of("0"), rows("select status from requests where rec_num=" + rec));
        assertEquals("OK", ProxyPeer.relay("wss0023:APP06002:APP06002\t" + rec + "\t1", "APP06002"));
        assertEquals(rec + "<#>1<#>U<#>20270104<#>20270108<#>1<CR>", ProxyPeer.relay("wss0021:APP06001:APP06001", "APP06001"));
        // Once decided with status 1, the request no longer appears in the manager's list.
        assertEquals("", ProxyPeer.relay("wss0022:APP06002:APP06002", "APP06002"));
    }
}
