/*
 * Connects XML terminals to /ws18xx as TestServer.Client, registers them by serial number, and
 * sends events and answers as a terminal would. It then checks the replies, the messages shown on
 * the terminal, and the rows in termdef, the bk month table, badbooks, ndsuserd and commandq. Each
 * test uses its own serial and person numbers, so rows from other tests don't meet its queries.
 * Bookings are stored as minutes of the day plus seconds: 06:10:20 becomes time 370 (6 × 60 + 10)
 * and sec 20.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.DAY;
import static ConnectionHandling.TestServer.MONTH;
import static ConnectionHandling.TestServer.person;
import static ConnectionHandling.TestServer.rows;
import static ConnectionHandling.TestServer.sql;
import static ConnectionHandling.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.TestServer.Client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XML terminals over the WebSocket /ws18xx, and UpdateClient. */
class Ws18xxTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The returned connection stays open, so callers close it with try-with-resources.
     */
    static Client register(String sn) throws Exception {
        Client terminal = Client.connect("/ws18xx");
        terminal.send("<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>Register</Request>\r\n<DeviceSerialNo>" + sn
                + "</DeviceSerialNo>\r\n<TerminalType>TA</TerminalType>\r\n</Message>");
        String answer = terminal.await("<Response>Register</Response>", 10);
        // The answer must echo the serial number and report OK; otherwise the whole answer is the
        // failure message.
        assertTrue(answer != null && answer.contains("<DeviceSerialNo>" + sn + "</DeviceSerialNo>") && answer.contains("<Result>OK</Result>"), answer);
        return terminal;
    }

    /**
     * The time uses today's DAY, so bookings land in the current month table. TransID is 9
     * followed by the log id, so log id 31 gives TransID 931, which the answers are matched on.
     */
    static String timeLog(String userId, String time, String attendStat, String logId) {
        return "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Event>TimeLog_v2</Event>\r\n<UserID>" + userId + "</UserID>\r\n<Time>" + DAY + "-T"
                + time + "Z</Time>\r\n<AttendStat>" + attendStat + "</AttendStat>\r\n<TransID>9" + logId + "</TransID>\r\n<LogID>" + logId
                + "</LogID>\r\n</Message>";
    }

    /** The next SetUserMessage whose text, decoded, contains the given text. */
    static String userMessage(Client terminal, String text) throws Exception {
        // Each SetUserMessage that doesn't match is consumed; null comes back once none arrives
        // within 10 seconds.
        for (String message; (message = terminal.await("<Request>SetUserMessage</Request>", 10)) != null;) {
            // 13 is the length of "<UserMessage>", so the substring is the Base64 text between the
            // tags, which is decoded as UTF-16LE.
            String encoded = message.substring(message.indexOf("<UserMessage>") + 13, message.indexOf("</UserMessage>"));
            String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_16LE);
            if (decoded.contains(text)) {
                return decoded;
            }
        }
        return null;
    }

    @Test
    void registerAndLoginAnswerOkAndAddTheTerminal() throws Exception {
        try (Client terminal = register("X4001")) {
            terminal.send("<?xml version=\"1.0\"?><Message><Request>Login</Request><DeviceSerialNo>X4001</DeviceSerialNo></Message>");
            String answer = terminal.await("<Response>Login</Response>", 10);
            assertTrue(answer != null && answer.contains("<Result>OK</Result>"), answer);
        }
        // The terminal is added with termnr and sn both equal to the serial number, and type 18.
        assertEquals(List.of("X4001|X4001|18"), rows("select termnr, sn, type from termdef where sn='X4001'"));
    }

    @Test
    void timeLogIsBookedAndAnsweredWithTheStatusOrTheRepeatLock() throws Exception {
        person(4002, "Terminal, Tom", "APP4002", 1);
        try (Client terminal = register("X4002")) {
            terminal.send(timeLog("4002", "06:10:20", "DutyOff", "31"));
            // The OK answer for TransID 931 is matched with its exact layout of CR LF and tabs.
            assertNotNull(terminal.await("<Response>TimeLog_v2</Response>\r\n\t<TransID>931</TransID>\r\n\t<Result>OK</Result>", 10));
            assertTrue(userMessage(terminal, "Terminal, Tom").contains("6:10 Anwesend"));
            // l_clockid is expected to follow the last log id, 31.
            assertTrue(waitFor(5, () -> rows("select l_clockid from termdef where sn='X4002'").equals(List.of("31"))));

            // Thirty seconds later the same person gets the repeat-lock message, and bk still
            // holds only the first booking, 370|20, with code 1.
            terminal.send(timeLog("4002", "06:10:50", "DutyOff", "32"));
            assertNotNull(userMessage(terminal, "Wiederholsperre!"));
            assertEquals(List.of("370|20|1"), rows("select time, sec, mc from bk" + MONTH + " where persid='4002'"));

            // A user id that belongs to no person still gets its TransID answer, and it is stored
            // in badbooks at 06:20 as minute 380 with code 0.
            terminal.send(timeLog("4999", "06:20:00", "DutyOn", "33"));
            assertNotNull(terminal.await("<TransID>933</TransID>", 10));
            assertTrue(waitFor(5, () -> rows("select time, mc from badbooks where persid='4999'").equals(List.of("380|0"))));
        }
    }

    @Test
    void withoutTheOptionTheRepeatLockStaysFiveSecondsWhileTheTerminalPolls() throws Exception {
        person(4010, "Ohne, Otto", "APP4010", 1);
        // NMINUTE is removed for this test only; the finally block puts it back for the other
        // tests.
        sql("delete from generaloptions where id='NMINUTE'");
        try (Client terminal = register("X4010")) {
            Thread.sleep(6500); // the command poll reads the options again
            terminal.send(timeLog("4010", "10:00:00", "DutyOn", "41"));
            terminal.send(timeLog("4010", "10:00:30", "DutyOff", "42"));
            // Both bookings, 30 seconds apart, are kept at minute 600 with sec 0 and 30, so
            // without the option the lock is shorter than those 30 seconds.
            assertTrue(waitFor(5, () -> rows("select time, sec from bk" + MONTH + " where persid='4010' order by sec")
                    .equals(List.of("600|0", "600|30"))));
        } finally {
            sql("insert into generaloptions (id, buffer) values ('NMINUTE', '1')");
        }
    }

    @Test
    void attendStatKeysAreMappedByTheTerminalsAssignment() throws Exception {
        person(4003, "Zuordnung, Zoe", "APP4003", 1);
        // The termdef row exists before register, so the terminal already has its mc and mcassign
        // values.
        sql("insert into termdef (termnr, sn, type, mc, mcassign) values ('X4003', 'X4003', '18', '2', '1;4#4;3')");
        try (Client terminal = register("X4003")) {
            terminal.send(timeLog("4003", "07:00:00", "DutyOff", "1"));
            terminal.send(timeLog("4003", "08:00:00", "b4", "2"));
            terminal.send(timeLog("4003", "09:00:00", "DutyOn", "3"));
            // Waits for the answer to the last event: log id 3 gives TransID 93.
            assertNotNull(terminal.await("<TransID>93</TransID>", 10));
            // 07:00, 08:00 and 09:00 are expected as minutes 420, 480 and 540 with codes 4, 3 and
            // 2.
            assertTrue(waitFor(5, () -> rows("select time, mc from bk" + MONTH + " where persid='4003' order by time")
                    .equals(List.of("420|4", "480|3", "540|2"))));
        }
    }

    @Test
    void glogAndUserDataAnswersAreStored() throws Exception {
        person(4004, "Liste, Ulf", "APP4004", 0);
        try (Client terminal = register("X4004")) {
            // A GetFirstGlog answer is booked like an event: 04:00 becomes minute 240, expected
            // with code 5.
            terminal.send("<?xml version=\"1.0\"?><Message><Response>GetFirstGlog</Response><Result>OK</Result><UserID>4004</UserID><Time>"
                    + DAY + "-T04:00:00Z</Time><AttendStat>OvertimeOn</AttendStat><LogID>5</LogID></Message>");
            assertTrue(waitFor(5, () -> rows("select time, mc from bk" + MONTH + " where persid='4004'").equals(List.of("240|5"))));

            // The name is sent as Base64 of UTF-16LE, the same encoding userMessage decodes.
            String name = Base64.getEncoder().encodeToString("Ulf".getBytes(StandardCharsets.UTF_16LE));
            terminal.send("<?xml version=\"1.0\"?><Message><Response>GetFirstUserData</Response><Result>Ok</Result><UserID>4004</UserID><Name>"
                    + name + "</Name><Privilege>Administrator</Privilege><Card>ZxIAAA==</Card></Message>");
            // The server answers a user record by asking for the next one; the stored line is then
            // compared in full.
            assertNotNull(terminal.await("<Request>GetNextUserData</Request>", 10));
            assertEquals(List.of("USER PIN=4004\tPri=14\tCard=4711\tName=Ulf"), rows("select line1 from ndsuserd where userid='4004'"));
        }
    }

    @Test
    void adminLogIsAnsweredWithItsTransId() throws Exception {
        try (Client terminal = register("X4005")) {
            terminal.send("<?xml version=\"1.0\"?><Message><Event>AdminLog_v2</Event><TransID>12</TransID><AdminID>1</AdminID></Message>");
            String answer = terminal.await("<Response>AdminLog_v2</Response>", 10);
            // The answer must carry TransID 12 directly before its OK result.
            assertTrue(answer != null && answer.contains("<TransID>12</TransID>\r\n\t<Result>OK</Result>"), answer);
        }
    }

    @Test
    void queuedCommandsReachTheirTerminalWhileAnotherOneClosesOrOneIsIncomplete() throws Exception {
        try (Client terminal = register("X4006")) {
            // A second terminal registers and closes at once, while X4006 stays connected.
            register("X4008").close();
            Thread.sleep(1000);
            // Queues three jobs for X4006: a user update with only PIN and Pri, one with password,
            // card and name, and a fingerprint template.
            sql("insert into commandq (sn, jobid, command1) values ('X4006', '0', 'C:9000:DATA UPDATE USERINFO PIN=4006\tPri=14'),"
                    + " ('X4006', '1', 'C:9001:DATA UPDATE USERINFO PIN=4006\tPri=14\tPasswd=99\tCard=123\tName=Eva'),"
                    + " ('X4006', '2', 'C:9002:DATA UPDATE FINGERTMP PIN=4006\tFID=0\tSize=8\tValid=1\tTMP=QUJDREVGR0g=')");
            // Allows up to 60 seconds because queued commands reach the terminal only when the
            // queue is polled. The SetUserData is expected to carry job 1's password 99.
            String command = terminal.await("<Request>SetUserData</Request>", 60);
            assertNotNull(command);
            assertTrue(command.contains("<UserID>4006</UserID>") && command.contains("<PWD>99</PWD>")
                    && command.contains("<Privilege>Administrator</Privilege>") && command.contains("<Card>ewAAAAAAAAA=</Card>"), command);
            // The template is expected in FingerData unchanged from the queued TMP value.
            assertNotNull(terminal.await("<FingerData>QUJDREVGR0g=</FingerData>", 30));
            // All three jobs are expected to end marked T.
            assertTrue(waitFor(5, () -> rows("select executed from commandq where sn='X4006'").equals(List.of("T", "T", "T"))));
        }
    }

    @Test
    void updateClientSendsTheLogClearToTheConnectedTerminal() throws Exception {
        try (Client terminal = register("X4007")) {
            // For the serial number of a connected terminal, UpdateClient is expected to send
            // DeleteGlogWithPos over that terminal's socket.
            TestServer.get("/UpdateClient?SN=X4007");
            assertNotNull(terminal.await("<Request>DeleteGlogWithPos</Request>", 10));
        }
    }
}
