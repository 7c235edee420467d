/*
 * Keeps one WebSocket link from this server to a proxy and answers requests that arrive over it.
 * Shortly after the servlet starts, a background thread reads the proxy settings from the
 * database, opens a WsClient and registers a handler. The handler routes each incoming text by its
 * prefix to a helper and sends the helper's result back as "msgforid:<id>:<result>". A
 * "connected:" message sets the shared connected flag and starts a once-a-minute ping loop. A
 * failed send clears the flag and enters Reconnect, which retries every 30 seconds until the proxy
 * confirms again; the HTTP methods only print a fixed page.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class ConnectToProxy extends HttpServlet {

    /**
     * Set by init to the servlet the container created, so getInstance hands out that object
     * instead of building a second one.
     */
    private static ConnectToProxy INSTANCE = null;
    public WsClient clientEndPoint = null;
    /**
     * Written by the ping loop on each ping, but set five minutes in the past rather than to the
     * send time.
     */
    public LocalDateTime lastPing = LocalDateTime.now();
    /**
     * Shared by the handler, ping and reconnect threads, hence volatile: it becomes true only when
     * the proxy sends "connected:", and false only when a send fails.
     */
    static volatile Boolean connected = false;
    /**
     * Guards Reconnect so that at most one retry loop runs, even when several failed sends call it
     * at the same time.
     */
    private static final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Serial read from the 'proxy' option; empty means no proxy is used. It is also the id sent
     * with each ping and handed to WsClient.
     */
    String sn = "";

    /**
     * Returns the servlet stored by init; before init has run, it creates a plain instance that
     * has no link.
     */
    public static ConnectToProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConnectToProxy();
        }
        return INSTANCE;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must come first so that getInstance returns this servlet, the one whose link the thread
        // below opens.
        INSTANCE = this;
        new Thread() {
            public void run() {
                // Two 5-second sleeps give a 10-second delay after startup before the datasource
                // is looked up and the link is opened. An interrupt is only logged, and the loop
                // moves on to the next sleep.
                for (int count = 0; count < 2; count++){
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
                    }                
                }
                // Creates the DBHandler and looks up the datasource that ConnectToWebSocket reads
                // from; without this call DBHandler.datasource stays null.
                DBHandler.getInstance();
                try {
                    ConnectToWebSocket();
                } catch (URISyntaxException ex) {
                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();

    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, URISyntaxException {
        // Placeholder page naming the servlet and its context path; the proxy link does not depend
        // on any HTTP request.
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println("<!DOCTYPE html>");
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Servlet ConnectToProxy</title>");
            out.println("</head>");
            out.println("<body>");
            out.println("<h1>Servlet ConnectToProxy at " + request.getContextPath() + "</h1>");
            out.println("</body>");
            out.println("</html>");
        }
    }

    /**
     * Connect to WebSocket and handle messages
     */
    private void ConnectToWebSocket() throws URISyntaxException {

        Logger logger = Logger.getLogger(ConnectToProxy.class.getName());
        // Skips everything once the proxy has confirmed the link, so a repeated call from
        // Reconnect cannot open a second client.
        if (!connected) {
            try {
                try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
                    logger.info("is proxy enabled ...?");
                    // If no 'proxy' row exists, sn keeps its previous value, which is empty on the
                    // first run.
                    String sql = "select buffer from generaloptions where id='proxy'";
                    ResultSet rs = statement.executeQuery(sql);
                    if (rs.next()) {
                        sn = rs.getString("buffer");
                    }
                    rs.close();

                    // An empty serial means the server runs without a proxy: no client is created
                    // and no handler is added below.
                    if (!sn.isEmpty()) {

                        logger.info("USE PROXY!");

                        String proxysrv = "";
                        sql = "select buffer from generaloptions where id='proxysrv'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()) {
                            proxysrv = rs.getString("buffer");
                        }

                        // A missing or empty 'proxysrv' row falls back to a built-in default
                        // server.
                        if (proxysrv.isEmpty()) {
                            proxysrv = "wss://proxy.vendor.example:443";
                        }

                        logger.info("Connect to proxy server " + proxysrv + " ...");
                        clientEndPoint = new WsClient(new URI(proxysrv + "/iclock/wss"), sn);

                    } else {
                        logger.info("NO PROXY!");
                    }
                    logger.info("close db");
                }
            } catch (URISyntaxException |SQLException | RuntimeException ex) {
                logger.info("Can not read proxy information from database or reach the proxy!");
                Reconnect();
            }

            // add listener
            if (clientEndPoint != null) {

                clientEndPoint.addMessageHandler(new WsClient.MessageHandler() {

                    public void handleMessage(String message) {
                        // The proxy confirms the link here. Only then is connected set and the
                        // ping thread started, so a client that never gets this reply is closed on
                        // the next Reconnect pass.
                        if (message.startsWith("connected:")) {
                            connected = true;
                            logger.info("Connected successfully!");
                            new Thread(new Runnable() {
                                public void run() {
                                    Tools tools = new Tools();
                                    // Runs once per confirmation, before the first ping; its
                                    // result is not used here.
                                    tools.GetTerminalSNs("18");

                                    // Sends "ping:<sn>" every 60 seconds and stops at the first
                                    // check that finds connected false.
                                    while (connected) {
                                        sendMessage("ping:" + sn);
                                        lastPing = LocalDateTime.now().minusMinutes(5);

                                        try {
                                            Thread.sleep(60000);
                                        } catch (InterruptedException ex) {
                                            Logger.getLogger(WsClient.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }

                            }).start();
                        }
                        // Each prefix is tested in turn with separate ifs; the prefixes differ, so
                        // a message matches at most one branch. The text after the 8-character
                        // "wss0001:" prefix is the app id, so "wss0001:A7" gives "A7".
                        if (message.startsWith("wss0001:")) {
                            String appid = message.substring(8);

                            iClock call = new iClock();
                            String returnString = "";
                            try {
                                returnString = call.getAppInitParam(appid);
                            } catch (SQLException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }                        
                        if (message.startsWith("wssT001:")) {

                            // handle new message
                            String terminalsn = message.substring(8);

                            iClock call = new iClock();
                            String returnString = "";
                            // Same shape as "wss0001:", but with a terminal serial; the reply is
                            // addressed to that serial.
                            returnString = call.getTerminalInitParam(terminalsn);

                            String msg = "msgforid:" + terminalsn + ":" + returnString;

                            sendMessage(msg);
                        }
                        if (message.startsWith("wssT003:")) {
                            String terminalsn = message.substring(8);

                            UpdateClient call = new UpdateClient();
                            String returnString = "";
                            // The command returned for the terminal is passed back unchanged.
                            returnString = call.getCommand(terminalsn);

                            sendMessage("msgforid:" + terminalsn + ":" + returnString);
                        }
                        if (message.startsWith("wss0002:")) {
                            List<HashMap<String, String>> data = null;
                            iClock call = new iClock();
                            String returnString = "OK";

                            // The form is "wss0002:<appid>:<body>", split at the first colon after
                            // the prefix. So "wss0002:A7:x:y" gives appid "A7" and body "x:y",
                            // which means the body may itself contain colons.
                            String appid = message.substring(8);
                            int pos = appid.indexOf(":");
                            call.packageBody = appid.substring(pos + 1);
                            appid = appid.substring(0, pos);
                            try {
                                data = call.parseAppBody();
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IclockException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            // If parsing failed or found no bookings, nothing is sent back,
                            // neither OK nor empty, and the status overview is not updated.
                            if (data != null && !data.isEmpty()) {
                                try {

                                    call.appid = appid;
                                    String persid = "";
                                    try {
                                        // A lookup error leaves persid empty, and the bookings are
                                        // still written with that empty id.
                                        persid = call.getPersidByAppID(appid, true);
                                    } catch (NamingException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    returnString = call.writeAppBookingToDB(persid, data);
                                } catch (SQLException | IclockException | IOException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    returnString = ""; // not stored: no OK, as over HTTP
                                }
                                sendMessage("msgforid:" + appid + ":" + returnString);

                                WsServer wss = WsServer.getInstance();
                                // Refreshes the status overview after every reply to a non-empty
                                // app booking, including when storing failed.
                                wss.UpdateStatusOvw();
                            }
                        }
                        if (message.startsWith("wssT002:")) {
                            List<HashMap<String, String>> data = null;
                            iClock call = new iClock();
                            String returnString = "OK";

                            // The form is "wssT002:<serial>:<stamp>:<body>", split at the first
                            // two colons. So "wssT002:S1:42:a:b" gives serial "S1", stamp "42" and
                            // body "a:b".
                            String terminalsn = message.substring(8);
                            int pos = terminalsn.indexOf(":");
                            String stamp = terminalsn.substring(pos + 1);
                            terminalsn = terminalsn.substring(0, pos);

                            pos = stamp.indexOf(":");
                            call.packageBody = stamp.substring(pos + 1);
                            stamp = stamp.substring(0, pos);

                            try {
                                data = call.parseTerminalBody();
                            } catch (IclockException | IOException | SQLException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            // As in the app branch, an unparseable or empty body gets no reply at
                            // all.
                            if (data != null && !data.isEmpty()) {
                                try {

                                    call.appid = terminalsn;

                                    returnString = call.writeTerminalBookingToDB(data, terminalsn, stamp);

                                } catch (SQLException | IclockException | IOException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    returnString = ""; // not stored: no OK, the terminal sends the clockings again
                                }
                                sendMessage("msgforid:" + terminalsn + ":" + returnString);
                            }
                        }
                        if (message.startsWith("wss8750001:")) {
                            Ws18xx call = new Ws18xx();
                            String returnString = "";

                            // The prefix "wss8750001:" is 11 characters, so the serial starts at
                            // index 11. The form is "wss8750001:<serial>:<command>", and the
                            // command text goes to handleXML with no second argument.
                            String terminalsn = message.substring(11);
                            int pos = terminalsn.indexOf(":");
                            String command = terminalsn.substring(pos + 1);
                            terminalsn = terminalsn.substring(0, pos);

                            returnString = call.handleXML(command, null);
                            sendMessage("msgforid:" + terminalsn + ":" + returnString);
                        }

                        // App functions
                        if (message.startsWith("wss0003:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            // The app branches from here on use a fixed-width id: characters 8 to
                            // 15 hold the app id and index 16 holds a colon, so the body starts at
                            // 17. For example, "wss0003:ABCDEFGH:xyz" gives id "ABCDEFGH" and body
                            // "xyz".
                            String packageBody = message.substring(17);

                            GetEmplStatus call = new GetEmplStatus();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0010:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            // Uses the same fixed layout as "wss0003:"; the body goes unchanged to
                            // the helper, as in the next branches.
                            String packageBody = message.substring(17);

                            GetOpenProjects call = new GetOpenProjects();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0011:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17);

                            GetWorks call = new GetWorks();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0012:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17);

                            GetCostCenters call = new GetCostCenters();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0020:")) {
                            // handle new message
                            String appid = message.substring(8, 16);

                            // "wss0020:" carries no body: only the 8-character id is read, so the
                            // message needs at least 16 characters.
                            GetRequestCodes call = new GetRequestCodes();
                            String returnString = "";

                            try {
                                // An I/O error leaves the reply text empty, but the reply is still
                                // sent.
                                returnString = call.manageRequest();
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0021:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17);

                            GetRequestStatus call = new GetRequestStatus();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0022:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17);

                            GetRequestsToManage call = new GetRequestsToManage();
                            String returnString = "";

                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0023:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17);

                            ManageRequest call = new ManageRequest();
                            String returnString = "";

                            try {
                                returnString = call.manageBody(packageBody);
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0024:")) {
                            // handle new message
                            String appid = message.substring(8, 16);
                            // The form is "wss0024:<appid>:<type>:<body>", with the body split off
                            // at the first colon after index 17. So "wss0024:ABCDEFGH:T1:data"
                            // gives type "T1" and body "data".
                            String type = message.substring(17);
                            int pos = type.indexOf(":");
                            String packageBody = type.substring(pos + 1);
                            type = type.substring(0, pos);

                            CorrRequest call = new CorrRequest();
                            String returnString = "";

                            try {
                                call.appid = appid;
                                returnString = call.postRequest(packageBody, type);
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0030:")) {
                            // handle new message
                            int pos = message.indexOf(":");
                            if (pos >= 0) {
                                message = message.substring(pos + 1);

                                pos = message.indexOf(":");

                                String appid = message.substring(0, pos);
                                String startend = message.substring(pos + 1);

                                pos = startend.indexOf(":");
                                // Only the first colon splits start from end, so any further
                                // colons stay in end.
                                String end = startend.substring(pos + 1);
                                String start = startend.substring(0, pos);

                                getClocks call = new getClocks();
                                String returnString = "";
                                call.appid = appid;
                                call.start = start;
                                call.end = end;

                                returnString = call.manageRequest();

                                sendMessage("msgforid:" + appid + ":" + returnString);
                            }
                        }
                    }
                });
            }
        }
    }

    void Reconnect() {
        // compareAndSet lets only the first caller through. Later callers return at once while
        // this loop continues; that includes the nested call made by ConnectToWebSocket when a
        // retry fails.
        if (!reconnecting.compareAndSet(false, true)) {
            return; // the loop that runs already connects again
        }
        try {

            try {
                // Drops the old client before waiting; errors from close are ignored because the
                // link is being replaced.
                if (clientEndPoint != null) {
                    clientEndPoint.close();
                    clientEndPoint = null;
                }
            } catch (Exception e) {
            }

            // connected turns true only on the handler thread, when the proxy replies
            // "connected:". So the loop waits 30 seconds before each check, and a try that got no
            // reply is closed and replaced on the next pass.
            while (!connected) {
                
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                if (!connected) {
                    if (clientEndPoint != null) {
                        clientEndPoint.close(); // the last try, never confirmed
                        clientEndPoint = null;
                    }
                    // Rereads the proxy settings on each pass, so changed database options take
                    // effect on the next retry. If the serial was cleared, no client is made and
                    // the loop keeps waiting.
                    ConnectToWebSocket();
                }
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Released even on error, so a later failed send can start a new loop.
            reconnecting.set(false);
        }
    }

    void sendMessage(String msg) {
        try {
            // Any failure, including a null client, clears connected, which ends the ping loop.
            // The calling thread then runs Reconnect, so a handler thread can block here until the
            // proxy confirms again.
            clientEndPoint.sendMessage(msg);
        } catch (Exception ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
            connected = false;
            Reconnect();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // GET and POST share processRequest; a URISyntaxException declared by it is only
            // logged.
            processRequest(request, response);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
