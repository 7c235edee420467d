/*
 * Exercises the iClock servlet at /iclock/cdata over HTTP against the shared test server and
 * database. It covers terminal and app handshakes, terminal and app clockings, user and
 * fingerprint uploads and the operation log. Terminals are addressed by SN, and the app by an SN
 * made of the MACTEL prefix followed by its app ID. Each test uses its own person numbers and
 * serials, and the mcdef codes inserted in start feed the app's function keys.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.DAY;
import static ConnectionHandling.TestServer.MONTH;
import static ConnectionHandling.TestServer.TODAY;
import static ConnectionHandling.TestServer.get;
import static ConnectionHandling.TestServer.person;
import static ConnectionHandling.TestServer.post;
import static ConnectionHandling.TestServer.rows;
import static ConnectionHandling.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Terminals and the app over HTTP: the iClock servlet at /iclock/cdata. */
class IClockTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Code 1 has showinsoftterm 1 and code 2 has 0, and the function key list expected later
        // holds only code 1.
        sql("insert into mcdef (code, name, short, color, showinsoftterm) values (1, 'Dienstgang', 'DG', '255', 1), (2, 'Intern', 'IN', '', 0)");
    }

    @Test
    void terminalHandshakeAnswersTheOptionsAndRegistersAnUnknownTerminal() throws Exception {
        // The first contact of an unknown serial is answered with its options and creates a
        // termdef row whose termnr is the serial itself.
        assertTrue(get("/iclock/cdata?SN=T3001").startsWith("GET OPTION FROM:T3001\r\nStamp=\r\nOpStamp=\r\n"));
        assertEquals(List.of("T3001|16"), rows("select termnr, type from termdef where sn='T3001' and l_access is not null"));

        // Clearing l_access lets the test show that a later handshake stamps it again. The stored
        // stamps, interval and time zone must come back in the answer.
        sql("update termdef set l_clockid='41', l_userid='42', `interval`='30', timezone='2', l_access=NULL where sn='T3001'");
        String answer = get("/iclock/cdata?SN=T3001&options=all&pushver=2.4.1&language=69");
        assertTrue(answer.contains("Stamp=41\r\nOpStamp=42\r\n"), answer);
        assertTrue(answer.contains("\r\nDelay=30\r\n") && answer.contains("TimeZone=2"), answer);
        // There is still one row, so a known serial is not registered a second time.
        assertEquals(1, rows("select sn from termdef where sn='T3001' and l_access is not null").size());
    }

    @Test
    void appHandshakeAnswersThePersonalOptionsAndFunctionKeys() throws Exception {
        person(3001, "Kommer, Karl", "APP3001", 1);
        // The answer names the app ID without the MACTEL prefix.
        String answer = get("/iclock/cdata?SN=MACTELAPP3001");
        assertTrue(answer.startsWith("GET OPTION FROM:APP3001\r\n"), answer);
        assertTrue(answer.contains("ProjectEnabled\r\n") && answer.contains("MobileEnabled\r\nUserStatus=1\r\n"), answer);
        assertTrue(answer.contains("could not find ll record!"), answer);
        assertTrue(answer.contains("#function_keys\r\n1#8#Dienstgang#DG#255#\r\n#end_function_keys\r\n"), answer);

        // An app ID that no person has gets ukapid and none of the personal options.
        String unknown = get("/iclock/cdata?SN=MACTELNOBODY");
        assertTrue(unknown.contains("ukapid\r\n") && !unknown.contains("MobileEnabled"), unknown);
    }

    @Test
    void terminalClockingsAreStoredOnceAndUnknownPinsGoToBadbooks() throws Exception {
        person(3002, "Stempel, Stefan", "APP3002", 1);
        sql("insert into termdef (termnr, sn, type, code) values ('T3002', 'T3002', '16', '7')");
        // The batch has two lines: a known PIN and 77777, which no person has. The third field of
        // each line ends up as mc.
        String body = "3002\t" + DAY + " 06:01:02\t0\t1\t0\n77777\t" + DAY + " 06:02:00\t1\t1\t0\n";

        assertEquals("OK", post("/iclock/cdata?SN=T3002&table=ATTLOG&Stamp=7", body).trim());
        // The same batch is posted again under a new Stamp, and the rows checked below show it is
        // stored only once.
        assertEquals("OK", post("/iclock/cdata?SN=T3002&table=ATTLOG&Stamp=8", body).trim());

        // 06:01:02 is stored as time 6 * 60 + 1 = 361 with sec 2, and gstn is the terminal's code
        // 7.
        assertEquals(List.of("361|2|7|0"), rows("select time, sec, gstn, mc from bk" + MONTH + " where persid='3002'"));
        // The unknown PIN lands in badbooks, with 06:02:00 stored as 362 and its mc of 1.
        assertEquals(List.of("362|1"), rows("select time, mc from badbooks where persid='77777'"));
        assertEquals(List.of("PERSID:3002\t" + TODAY + "\t361\t2\t7\t0\t\t\t"), rows("select clockstr from clockings where clockstr like 'PERSID:3002%'"));
        // The calcta row covers today to today for the person.
        assertEquals(List.of(TODAY + "|" + TODAY), rows("select date, todate from calcta where persid='3002'"));
        // l_clockid keeps the last Stamp received, 8.
        assertEquals(List.of("8"), rows("select l_clockid from termdef where sn='T3002'"));

        String old = LocalDate.now().minusMonths(3).toString(); // a month without booking tables
        // One line in a month without a booking table turns the answer to the whole post into an
        // empty one instead of OK.
        assertEquals("", post("/iclock/cdata?SN=T3002&table=ATTLOG&Stamp=9", "3002\t" + DAY + " 06:30:00\t0\t1\t0\n3002\t" + old + " 06:30:00\t0\t1\t0\n").trim());
    }

    @Test
    void appClockingIsBookedCalculatedAndAnsweredWithTheStatus() throws Exception {
        person(3003, "Mobil, Mia", "APP3003", 1);
        // The overview client connects before the booking so that it can receive the push that
        // follows it.
        try (TestServer.Client overview = TestServer.Client.connect("/wsserver")) {
            // The sixth field carries the project, work and cost codes separated by <#>.
            String answer = post("/iclock/cdata?SN=MACTELAPP3003&table=ATTLOG_MOBILE",
                    "APP3003\t" + DAY + " 05:40:30\t8\t0\t0\tPRJ-A<#>Schweissen<#>KST-9\t1\n");

            // 05:40:30 is shown as 5:40, followed by the name, the three codes and the day's
            // account lines.
            assertTrue(answer.startsWith("OK<1>#Mobil, Mia\n\n5:40 Anwesend\n\nProjekt: PRJ-A\nArbeitsgang: Schweissen\nKostenstelle: KST-9\n"), answer);
            assertTrue(answer.contains("Soll: 8:00\nIst: 8:20\nT-Saldo: 0:20\nSaldo: -1:35\n"), answer);
            // The booking stores 5 * 60 + 40 = 340 with sec 30. Project, work and cost are stored
            // as rec_num references, which the joins map back to the codes sent.
            assertEquals(List.of("340|30|999|1|PRJ-A|Schweissen|KST-9"), rows("select b.time, b.sec, b.gstn, b.mc, p.code, w.code, c.code from bk"
                    + MONTH + " b join projects p on p.rec_num = b.project join works w on w.rec_num = b.work"
                    + " join cost c on c.rec_num = b.cost where b.persid='3003'"));
            String yesterday = LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
            // The recalculation is started through the stub from yesterday to today for person
            // 3003.
            assertTrue(TestServer.stubCalls().contains("main.exe /STARTCALCULATION#" + yesterday + "#" + TODAY + "#3003\n"), TestServer.stubCalls());
            // The pushed overview must show Mia as present.
            assertNotNull(overview.await("Mobil, Mia<#>1<CR>", 10));
        }
    }

    @Test
    void appClockingKeepsTheRepeatWindowAndAnswersStatusAndUnknownAppIds() throws Exception {
        person(3004, "Doppel, Dora", "APP3004", 0);
        String first = post("/iclock/cdata?SN=MACTELAPP3004&table=ATTLOG_MOBILE", "APP3004\t" + DAY + " 05:00:00\t7\t0\t0\t\t1\n");
        // The answer to this first booking carries the text for no booking today.
        assertTrue(first.startsWith("OK<1>#Doppel, Dora\n\nHeute noch keine Buchung\n"), first);
        // A second booking 50 seconds later is refused by the repeat window.
        assertEquals("OK<1>#Wiederholsperre!", post("/iclock/cdata?SN=MACTELAPP3004&table=ATTLOG_MOBILE",
                "APP3004\t" + DAY + " 05:00:50\t7\t0\t0\t\t1\n").trim());

        String status = post("/iclock/cdata?SN=MACTELAPP3004&table=ATTLOG_MOBILE", "APP3004\t" + DAY + " 05:30:00\tI\t0\t0\t\t0\n");
        assertTrue(status.startsWith("OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>Doppel, Dora</b>"), status);
        // Only the 05:00 booking, 300 minutes, was stored; neither the refused repeat nor the
        // status query added a row.
        assertEquals(List.of("300"), rows("select time from bk" + MONTH + " where persid='3004'"));

        assertEquals("OK<1>#Unknown app ID!", post("/iclock/cdata?SN=MACTELNOBODY&table=ATTLOG_MOBILE",
                "NOBODY\t" + DAY + " 05:00:00\t7\t0\t0\t\t1\n").trim());
        // Unlike unknown terminal PINs, an unknown app ID is not written to badbooks.
        assertFalse(rows("select persid from badbooks").contains("NOBODY"));
    }

    @Test
    void appClockingBooksOnlyForThePersonOfTheAppIdAndAnswersWithoutADayRecord() throws Exception {
        // This person is inserted directly rather than through person, which is the case of a
        // person answered without a day record.
        sql("insert into persstam (filenr, name, cardnr, appid, atm, injob) values (3006, 'Ohne, Olga', '3006', 'APP3006', 1, 'F')");
        person(3007, "Anders, Anna", "APP3007", 0);
        // A <PID> body that names person 3007 from the app of 3006 is refused, and nothing is
        // booked for 3007.
        assertEquals("OK<1>#Unknown app ID!", post("/iclock/cdata?SN=MACTELAPP3006&table=ATTLOG_MOBILE",
                "<PID>3007\t" + DAY + " 04:00:00\t7\t0\t0\t\t1\n").trim());
        assertEquals(List.of(), rows("select time from bk" + MONTH + " where persid='3007'"));

        // The same form with 3006's own number gets the status page even without a day record.
        String status = post("/iclock/cdata?SN=MACTELAPP3006&table=ATTLOG_MOBILE", "<PID>3006\t" + DAY + " 04:00:00\tI\t0\t0\t\t0\n");
        assertTrue(status.startsWith("OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>Ohne, Olga</b><BR><BR><b>Heute noch keine Buchung</b>"), status);
    }

    @Test
    void appClockingOnAnInactiveProjectIsRefusedWhereNoneMayBeMade() throws Exception {
        person(3008, "Alt, Arno", "APP3008", 0);
        // The booking targets an inactive project while the createNP option is set to 0.
        sql("insert into projects (code, name, active) values ('PRJ-OLD', 'Altbau', 0)", "insert into generaloptions (id, buffer) values ('createNP', '0')");
        try {
            String answer = post("/iclock/cdata?SN=MACTELAPP3008&table=ATTLOG_MOBILE", "APP3008\t" + DAY + " 04:10:00\t7\t0\t0\tPRJ-OLD<#><#>\t1\n");
            // The booking is refused with the project text and stores nothing.
            assertTrue(answer.startsWith("OK<1>#Diese Projekt kann nicht bebucht werden."), answer);
            assertEquals(List.of(), rows("select time from bk" + MONTH + " where persid='3008'"));
        } finally {
            // The option is removed so that it cannot affect bookings in other tests.
            sql("delete from generaloptions where id='createNP'");
        }
    }

    @Test
    void userAndFingerprintUploadIsStored() throws Exception {
        sql("insert into termdef (termnr, sn, type) values ('T3005', 'T3005', '16')");
        // 254 A characters plus 4 B characters give the 258 characters declared by Size=258.
        String template = "A".repeat(254) + "BBBB";
        String body = "USER PIN=3005\tName=Uwe\tPri=0\tPasswd=\tCard=555\tGrp=1\nFP PIN=3005\tFID=2\tSize=258\tValid=1\tTMP=" + template + "\n";

        assertEquals("OK", post("/iclock/cdata?SN=T3005&table=USERINFO&OpStamp=9", body).trim());
        // The USER line is stored as received, with imported set to 0.
        assertEquals(List.of("USER PIN=3005\tName=Uwe\tPri=0\tPasswd=\tCard=555\tGrp=1|0"), rows("select line1, imported from ndsuserd where userid='3005'"));
        // The template is split over columns: the first 254 characters go to enroll20, the
        // remaining BBBB to enroll21, and enroll22 stays empty.
        assertEquals(List.of("A".repeat(254) + "|BBBB|"), rows("select enroll20, enroll21, enroll22 from enrollsud where id='3005'"));
        // l_userid takes the OpStamp of the upload, 9.
        assertEquals(List.of("9"), rows("select l_userid from termdef where sn='T3005'"));
    }

    @Test
    void operationLogIsAnsweredOk() throws Exception {
        // An OPLOG line only needs an OK answer.
        assertEquals("OK", post("/iclock/cdata?SN=T3005&table=OPERLOG&Stamp=3", "OPLOG 4\t0\t" + DAY + " 05:00:00\t0\t0\t0\t0\n").trim());
    }
}
