/*
 * Builds, on the first start call, a fresh MariaDB test database, a second embedded Tomcat that
 * serves ProxyPeer as the proxy the webapp connects to, and then the webapp itself. It also gives
 * the test classes their helpers: SQL statements and row queries, HTTP GET and POST, the programs'
 * call log, polling, and WebSocket clients. start must run before any helper, because the port,
 * the schema and the proxy options are set there. The webapp counts as ready only after it has
 * sent ProxyPeer a ping. Proxy and client state lives in static fields that all test classes
 * share.
 */
package ConnectionHandling;

import jakarta.servlet.http.HttpServlet;
import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * The webapp as Tomcat deploys it (web.xml, META-INF/context.xml, the WebSocket endpoints) in an embedded
 * Tomcat 10.1, on the test database novachron_test of the local MariaDB, with a proxy peer on 127.0.0.1.
 * Started once for all test classes.
 */
public final class TestServer {

    static final String DB = "novachron_test";
    static final String PROXY_ID = "SRV-TEST";
    /**
     * yyyyMMdd digits, as used for datum in the day rows that person inserts.
     */
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * ISO form with dashes, used inside the terminals' XML Time values.
     */
    static final String DAY = LocalDate.now().toString();
    /**
     * The first six characters of TODAY give yyyyMM, the same format as PREV_MONTH, so both fit
     * month-table names such as ct followed by MONTH.
     */
    static final String MONTH = TODAY.substring(0, 6);
    static final String PREV_MONTH = LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
    /**
     * Can be moved with the STUBS_LOG environment variable; otherwise target/stubs.log.
     */
    static final Path STUBS_LOG = Path.of(System.getenv().getOrDefault("STUBS_LOG", "target/stubs.log"));

    /**
     * 0 means not started; afterwards it holds the webapp connector's real port, which uri and
     * Client.connect use.
     */
    private static int port = 0;
    private static final HttpClient http = HttpClient.newHttpClient();

    private TestServer() {
    }

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // Connects without a database so that it can drop and recreate the test database; each run
        // therefore starts from empty tables.
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "novachron", "novachron");
                Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
        }
        // Loads the schema with the mariadb command-line client, which reads db/schema.sql on
        // stdin; inheritIO shows its output, and a nonzero exit stops start.
        Process load = new ProcessBuilder("mariadb", "-h127.0.0.1", "-unovachron", "-pnovachron", DB)
                .inheritIO().redirectInput(new File("db/schema.sql")).start();
        if (load.waitFor() != 0) {
            throw new IllegalStateException("db/schema.sql did not load");
        }
        // Cleared so that stubCalls shows only the calls of this run.
        Files.deleteIfExists(STUBS_LOG);

        Tomcat peer = new Tomcat();
        peer.setBaseDir(new File("target/tomcat-peer").getAbsolutePath());
        // Port 0 lets the system pick a free port; the real one is read with getLocalPort after
        // start.
        peer.setPort(0);
        peer.getConnector().setProperty("address", "127.0.0.1");
        Context peerContext = peer.addContext("", null);
        // WsSci given ProxyPeer deploys its /iclock/wss endpoint on the peer.
        peerContext.addServletContainerInitializer(new WsSci(), Set.of(ProxyPeer.class));
        // An empty servlet at "/" gives the upgrade request a mapped servlet, for the same reason
        // as the webapp's default servlet below.
        Tomcat.addServlet(peerContext, "default", new HttpServlet() {
        });
        peerContext.addServletMappingDecoded("/", "default");
        peer.start();

        // Creates month tables for this month and the previous one. proxysrv carries the peer's
        // actual port, so this step must follow peer.start and precede the webapp's start. NMINUTE
        // 1 is the option that one Ws18xxTest test removes.
        sql("CALL create_month_tables('" + PREV_MONTH + "')",
                "CALL create_month_tables('" + MONTH + "')",
                "insert into generaloptions (id, buffer) values ('proxy', '" + PROXY_ID + "'),"
                + " ('proxysrv', 'ws://127.0.0.1:" + peer.getConnector().getLocalPort() + "'), ('NMINUTE', '1')");

        // Set before tomcat.start deploys the webapp, so the property exists when the webapp
        // starts.
        System.setProperty("novachron.db", DB);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // JNDI naming is needed for the resources declared in META-INF/context.xml.
        tomcat.enableNaming();
        // Without Tomcat's default web.xml only the webapp's own web.xml applies, so the default
        // servlet has to be added explicitly.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // conf/web.xml's default servlet: WebSocket upgrades need a servlet that the path maps to
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        WebResourceRoot resources = new StandardRoot(context);
        // Mounts target/classes as /WEB-INF/classes, so the webapp runs on the compiled main
        // classes of this build.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        context.setResources(resources);
        tomcat.start();
        // Set before the wait below, so later calls of start return at once.
        port = tomcat.getConnector().getLocalPort();
        // ready once ConnectToProxy's start-up thread has the DataSource and reached the proxy
        if (!waitFor(30, () -> ProxyPeer.pinged)) {
            throw new IllegalStateException("the server did not connect to the proxy");
        }
    }

    /** Runs statements on the test database. */
    static void sql(String... statements) throws Exception {
        // Runs all statements on one connection, in order; the first failure throws and skips the
        // rest.
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /** The rows of a query, each row its columns joined by '|'. */
    static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            // Each row becomes its columns joined by '|', and a NULL column gives the text "null".
            // For example, select time, sec, mc can yield "370|20|1".
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    values.add(rs.getString(i));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "novachron", "novachron");
    }

    /** A person with an app id and today's day record (hard15 clockings). */
    static void person(int filenr, String name, String appid, int clockings) throws Exception {
        // cardnr is the file number as text. The day row goes into ct followed by MONTH, which
        // start created. Its dsaldo of 20 is ist 500 minus soll 480.
        sql("insert into persstam (filenr, name, cardnr, appid, atm, injob) values (" + filenr + ", '" + name + "', '"
                + filenr + "', '" + appid + "', 1, 'T')",
                "insert into ct" + MONTH + " (cardnr, datum, hard15, soll, ist, dsaldo, saldo) values (" + filenr + ", "
                + TODAY + ", " + clockings + ", 480, 500, 20, -95)");
    }

    static String get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)).GET());
    }

    static String post(String pathAndQuery, String body) throws Exception {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        // Any status other than 200 throws with the status and the body, so a test that ignores
        // the result of get still fails on an error.
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private static URI uri(String pathAndQuery) {
        return URI.create("http://127.0.0.1:" + port + pathAndQuery);
    }

    static String stubCalls() throws Exception {
        // Empty until some program has written to the log.
        return Files.exists(STUBS_LOG) ? Files.readString(STUBS_LOG) : "";
    }

    /** Polls a condition for up to the given seconds. */
    static boolean waitFor(int seconds, Check check) throws Exception {
        // Checks every 200 ms and once more after the deadline, so 5 seconds gives about 25 checks
        // plus a final one.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(200);
        }
        return check.ok();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** A WebSocket client of the webapp: an XML terminal or a status-overview client. */
    @ClientEndpoint
    public static class Client implements AutoCloseable {
        /**
         * Filled on the container's thread and emptied by await on the test thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        static Client connect(String path) throws Exception {
            Client client = new Client();
            // The Client instance itself is the annotated endpoint, so open stores the session on
            // it.
            ContainerProvider.getWebSocketContainer().connectToServer(client, URI.create("ws://127.0.0.1:" + port + path));
            return client;
        }

        @OnOpen
        public void open(Session session) {
            this.session = session;
        }

        @OnMessage
        public void message(String message) {
            received.add(message);
        }

        void send(String message) throws Exception {
            // Locking on the session keeps sends from different threads from overlapping on one
            // basic remote.
            synchronized (session) {
                session.getBasicRemote().sendText(message);
            }
        }

        /** The next message that contains the text, within the given seconds; null if none came. */
        String await(String text, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            // Waits for the remaining time, but at least 1 ms, so the timeout never drops to zero
            // or below. Messages that don't contain the text are taken from the queue and are lost
            // to later awaits. The loop ends when a poll returns nothing.
            for (String message; (message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
                if (message.contains(text)) {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void close() throws Exception {
            session.close();
        }
    }

    /** Stands in for the proxy server: answers clientid: with connected:, keeps what the server sends. */
    @ServerEndpoint(value = "/iclock/wss", configurator = ProxyPeer.Gate.class)
    public static class ProxyPeer {
        /**
         * The fields are static because the container makes a new endpoint instance for each
         * connection. received serves await and relay, and all keeps every message for checks on
         * the history.
         */
        static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        static final List<String> all = new CopyOnWriteArrayList<>();
        static volatile Session session;
        static volatile boolean pinged = false;
        /** refuse: the handshake fails, as while the proxy can't be reached; silent: clientid: gets no answer. */
        static volatile boolean refuse = false;
        static volatile boolean silent = false;
        static volatile int refused = 0;

        public static class Gate extends ServerEndpointConfig.Configurator {
            @Override
            public boolean checkOrigin(String origin) {
                // Counts each refused handshake while refuse is set; returning false fails the
                // handshake.
                refused += refuse ? 1 : 0;
                return !refuse;
            }
        }

        @OnOpen
        public void open(Session session) {
            // A new connection replaces the stored one, so relay always sends on the latest.
            ProxyPeer.session = session;
        }

        @OnMessage
        public void message(String message, Session session) {
            received.add(message);
            all.add(message);
            // Stays true once any ping: message has arrived.
            pinged |= message.startsWith("ping:");
            if (message.startsWith("clientid:") && !silent) {
                // as over the network: the server adds its message handler once the socket is open
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                        send(session, "connected:");
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }).start();
            }
        }

        static void send(Session session, String message) throws Exception {
            // Locks the same way as Client.send, since the delayed connected: reply runs on its
            // own thread.
            synchronized (session) {
                session.getBasicRemote().sendText(message);
            }
        }

        /** The next message that starts with the prefix, within the given seconds; null if none came. */
        static String await(String prefix, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            // Like Client.await, except that it matches the start of a message; non-matching
            // messages are consumed.
            for (String message; (message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            return null;
        }

        /** Relays a message to the server and returns its answer for the id. */
        static String relay(String message, String id) throws Exception {
            // Waits first, so that session is set and the webapp is connected before anything is
            // sent.
            if (!waitFor(30, () -> pinged)) {
                throw new IllegalStateException("the server did not connect to the proxy");
            }
            // Cleared so that messages left over from earlier relays can't be taken as the answer.
            received.clear();
            send(session, message);
            String answer = await("msgforid:" + id + ":", 20);
            // Strips the prefix: for id APP06001, the answer "msgforid:APP06001:OK" returns "OK".
            // Returns null if nothing arrives within 20 seconds.
            return answer == null ? null : answer.substring(("msgforid:" + id + ":").length());
        }
    }
}
