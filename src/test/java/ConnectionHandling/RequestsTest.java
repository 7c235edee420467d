package ConnectionHandling;

import static ConnectionHandling.TestServer.person;
import static ConnectionHandling.TestServer.rows;
import static ConnectionHandling.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ConnectionHandling.TestServer.ProxyPeer;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests from the app (wss0020 to wss0024): licensed functions, and lctmp holds no licence. */
class RequestsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        person(6001, "Antrag, Anna", "APP06001", 1);
        person(6002, "Chefin, Carla", "APP06002", 1);
        sql("update persstam set manager=6002 where filenr=6001", "insert into requestcodes (code, name) values ('U', 'Urlaub')");
    }

    @Test
    void everyRequestFunctionAnswersThatItIsNotLicensed() throws Exception {
        List<String> messages = List.of("wss0020:APP06001", "wss0024:APP06001:1:U\t20270104\t20270108\tSki",
                "wss0021:APP06001:APP06001", "wss0022:APP06002:APP06002", "wss0023:APP06002:APP06002\t1\t1");
        for (String message : messages) {
            String appid = message.substring(8, 16);
            assertEquals("<not support function>", ProxyPeer.relay(message, appid), message);
        }
        assertEquals(List.of(), rows("select rec_num from requests"));
    }
}
