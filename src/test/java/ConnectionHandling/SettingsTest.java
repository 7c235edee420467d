/*
 * Calls the Settings servlet over HTTP and checks what it did. The serial number is checked by
 * reading it back. The network, brightness and restart actions are checked by the command lines
 * that the programs under stubs/bin write to the log that TestServer.stubCalls reads.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.get;
import static ConnectionHandling.TestServer.sql;
import static ConnectionHandling.TestServer.stubCalls;
import static ConnectionHandling.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Settings servlet, with the stand-ins of stubs/bin in place of the Windows and vendor programs. */
class SettingsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The Ethernet entry is static with full addresses and the WLAN entry uses DHCP, which
        // gives the two netsh forms that the lan and wifi tests expect.
        sql("insert into cf_networksettings (name, value) values ('EthName', 'Ethernet'), ('EthDHCP', '0'), ('EthIP', '10.1.2.3'),"
                + " ('EthSubnetMask', '255.255.255.0'), ('EthGateway', '10.1.2.1'), ('EthDNS', '10.1.2.53'), ('WifiName', 'WLAN'), ('WifiDHCP', '1')");
    }

    /** The programs are started and not waited for: waits until the stand-ins recorded all the calls. */
    static void assertCalled(String... calls) throws Exception {
        // The whole log is the failure message, so a timeout shows which calls did arrive.
        assertTrue(waitFor(5, () -> {
            for (String call : calls) {
                // Each expected call must appear followed by a newline, so a call that is only the
                // start of a logged line does not count.
                if (!stubCalls().contains(call + "\n")) {
                    return false;
                }
            }
            return true;
        }), stubCalls());
    }

    @Test
    void serialNumberIsStoredAndAnswered() throws Exception {
        assertTrue(get("/Settings?sn=NC-0815").contains("<h1>Set serial number </h1>"));
        // The stored number comes back on a line of its own in the getsn answer.
        assertTrue(get("/Settings?getsn=1").contains("\nNC-0815\n"));
    }

    @Test
    void lanRunsNetshWithTheStaticEthernetValues() throws Exception {
        get("/Settings?lan=1");
        assertCalled("netsh interface ip set address name=\"Ethernet\" static 10.1.2.3 255.255.255.0 10.1.2.1",
                "netsh interface ip set dns \"Ethernet\" static 10.1.2.53");
    }

    @Test
    void wifiRunsNetshForDhcp() throws Exception {
        get("/Settings?wifi=1");
        assertCalled("netsh interface ip set address \"WLAN\" dhcp", "netsh interface ip set dns \"WLAN\" dhcp");
    }

    @Test
    void brightnessRunsPowershellWithFullOrNone() throws Exception {
        get("/Settings?brightness=1");
        get("/Settings?brightness=0");
        String script = ";$delay = 0;$myMonitor = Get-WmiObject -Namespace root\\WMI -Class WmiMonitorBrightnessMethods;"
                + "$myMonitor.WmiSetBrightness($delay, $brightness)";
        // brightness=1 is expected to run the script with 100 and brightness=0 with 0; both share
        // the same script tail.
        assertCalled("powershell.exe $brightness = 100" + script, "powershell.exe $brightness = 0" + script);
    }

    @Test
    void restartRunsTheServiceManager() throws Exception {
        get("/Settings?restartNCS=1");
        // The restart request is checked only by the recorded service-manager call.
        assertCalled("ncservman -b 1");
    }
}
