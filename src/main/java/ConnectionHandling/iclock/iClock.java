/*
 * Serves clock terminals and a mobile app over HTTP: doGet and doPost both call processRequest,
 * which keeps the request, its body and its parameters in instance fields. From the parameter
 * count and the table parameter it then either answers an option block or parses the body into
 * bookings or user records. Parsed bookings are maps keyed by persid, date, time, sec, dbtable, mc
 * and the job fields. The write methods store them in the per-month bk tables, clockings, calcta,
 * ndsuserd or enrollsud. Replies are plain text such as OK, OK<1># with a message, or a status
 * text built from the ct and bk tables. Because the request state lives in fields of the one
 * servlet instance, processRequest is synchronized, and the helpers that read those fields must
 * only run inside it.
 */
package ConnectionHandling.iclock;

import ConnectionHandling.app.DBHandler;
import ConnectionHandling.app.WsServer;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * One instance serves every request, so the fields below describe only the request that currently
 * holds the lock in processRequest.
 */
public class iClock extends HttpServlet {

    /**
     * Set at the start of each processRequest call and read by getBody, initConnection and
     * postBooking.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * Parameter map of the current request; the dispatch rule in processRequest depends on its
     * size.
     */
    private Map<String, String[]> params;
    /**
     * The SN parameter with any MACTEL marker removed: a terminal serial for terminal requests, an
     * app id for app requests.
     */
    public String appid;
    /**
     * Whole request body, each line followed by CRLF, which is the separator every parse method
     * splits on.
     */
    public String packageBody;
    /**
     * When true, app job texts are re-decoded from ISO-8859-1 to UTF-8 on the way in, and app
     * replies are converted the opposite way on the way out.
     */
    public boolean useISO = true;

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, NamingException {
        // Both fields must be set before getBody runs, because getBody reads from cRequest.
        this.cRequest = request;
        this.cResponse = response;
        // packageBody has to be filled here, since parseAppBody, parseTerminalBody and
        // parseUserDataBody only read the field and never the request.
        this.getBody();
        this.params = this.cRequest.getParameterMap();
        // SN is required on every request; its first value becomes appid, which both the option
        // path and the booking path use.
        this.appid = this.params.get("SN")[0];
        // App ids arrive with the MACTEL marker. initConnection still checks the raw SN parameter
        // for the marker, so the stripped value is only used as the lookup key.
        this.appid = this.appid.replace("MACTEL", "");
        if (!this.params.isEmpty()) {
            // A map with one or four parameters is taken as an option request. A larger or
            // different set with a table parameter is an upload. Anything else gets no body
            // written.
            if (this.params.size() == 1 || this.params.size() == 4) {
                this.initConnection();
            } else if (this.params.containsKey("table")) {
                this.postBooking();
            }
        }
    }

    /**
     * Answers an option request. An SN containing MACTEL gets the app block, which is the personal
     * options plus the function key list. Any other SN gets the terminal block keyed by its
     * serial. SQL and I/O errors are printed to stderr, and the response stays empty.
     */
    private void initConnection() throws IOException, SQLException {
        DBHandler.getInstance();
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {
            String sn = this.params.get("SN")[0];
            if (sn.contains("MACTEL")) {
                String returnString = getAppInitParam(this.appid);
                out.println(returnString);
            } else {
                out.println(getTerminalInitParam(this.appid));
            }
        } catch (SQLException | IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Dispatches an upload on its table parameter, writes one reply line and closes the writer and
     * the pooled connection through try-with-resources.
     */
    private void postBooking() throws NamingException {
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter(); Connection conn = DBHandler.datasource.getConnection()) {
            String table = this.params.get("table")[0];
            Statement statement = conn.createStatement();
            String sql = "";
            String returnString;
            List<HashMap<String, String>> data;
            switch (table) {
                // Mobile app booking: the body is one or more tab-separated lines, and only the
                // first line decides whose persid is used for the whole batch.
                case "ATTLOG_MOBILE":
                    returnString = null;
                    data = this.parseAppBody();
                    if (data.size() > 0) {
                        HashMap<String, String> booking = data.get(0);
                        String sMC = booking.get("mc");
                        boolean check = true;
                        if (sMC.compareTo("I") == 0) {
                            check = false;
                        }
                        String spersid = booking.get("persid");
                        String persid = "";
                        // A persid prefixed with <PID> names the person directly. On a mismatch
                        // persid becomes empty, which writeAppBookingToDB answers with Unknown app
                        // ID. The disabled marker is kept, so the app still learns that mobile
                        // clocking is off.
                        if (spersid.contains("<PID>")) {
                            persid = spersid.replace("<PID>", "");
                            // the person named must be the one of the request's app id
                            String apppersid = getPersidByAppID(this.appid, check);
                            if (!persid.equals(apppersid)) {
                                persid = apppersid.equals("mobile clocking not enabled") ? apppersid : "";
                            }
                        }else{
                            // Without the prefix the field is treated as an app id and resolved to
                            // a persid.
                            persid = getPersidByAppID(spersid, check);
                        }
                        returnString = this.writeAppBookingToDB(persid,data);
                        // After any write attempt the status overview is refreshed through the
                        // WsServer singleton.
                        WsServer wss = WsServer.getInstance();
                        wss.UpdateStatusOvw();
                    } else {
                        // An empty body is acknowledged with a plain OK.
                        returnString = "OK";
                    }
                    out.println(returnString);
                    break;
                // Terminal attendance upload. The Stamp parameter is stored as l_clockid after the
                // batch, and getTerminalInitParam echoes it back as Stamp= on the terminal's next
                // option request.
                case "ATTLOG":
                    String stamp = this.params.get("Stamp")[0];
                    data = this.parseTerminalBody();
                    out.println(this.writeTerminalBookingToDB(data, this.appid, stamp));
                    break;
                // Operation logs are acknowledged without storing anything.
                case "OPERLOG":
                    out.println("OK");
                    break;
                // User and fingerprint uploads. OpStamp is saved as l_userid for this terminal,
                // and getTerminalInitParam echoes it back as OpStamp=.
                case "USERINFO":
                case "FINGERTMP":
                    String opstamp = this.params.get("OpStamp")[0];
                    data = this.parseUserDataBody();
                    this.writeUserDataToDB(data);
                    sql = "update termdef set l_userid=? where termnr=?";
                    PreparedStatement userStampUpdate = conn.prepareStatement(sql);
                    userStampUpdate.setString(1, opstamp);
                    userStampUpdate.setString(2, this.appid);
                    userStampUpdate.executeUpdate();
                    userStampUpdate.close();
                // The case above has no break, so control falls into default and USERINFO and
                // FINGERTMP are also answered OK.
                default:
                    out.println("OK");
                    break;
            }
            statement.close();
        } catch (SQLException | IOException | IclockException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Writes a batch of app bookings for one persid and builds the app's reply. An empty persid
     * yields Unknown app ID, and the disabled marker yields OK<1> plus the marker. A numeric
     * persid has its options read once, and then each booking passes GPS, job field and
     * repeat-window checks before it is inserted. The reply is whatever the last booking set,
     * replaced by the plain status text when a calculation run finished.
     */
    public String writeAppBookingToDB(String persid,List<HashMap<String, String>> bookings) throws SQLException, IclockException, IOException {
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        int inclGPS = 0;
        int nMinute = 0;
        int usesrvtime = 0;
        int createNewCostCenters = 1;
        int createNewWorks = 1;
        int createNewProjects = 1;
        if (persid != null && !persid.isEmpty()) {
            if (persid.equals("mobile clocking not enabled")) {
                returnString = "OK<1>" + persid;
            }else{
                Connection conn;
                conn = DBHandler.datasource.getConnection();
                Statement statement = conn.createStatement();
                // NMINUTE is stored in minutes and converted to seconds below. A missing row
                // leaves 0, which becomes a 5-second window.
                String sql = "select buffer from generaloptions where id=\"NMINUTE\"";
                ResultSet rs;
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String sNMinute = rs.getString("buffer");
                    nMinute = Integer.parseInt(sNMinute);
                }
                rs.close();
                // Example: a stored value of 3 gives 180, so the repeat check later spans 180
                // seconds on either side of the booking time.
                nMinute = nMinute * 60;
                if (nMinute == 0) {
                    nMinute = 5;
                }
                // The createNP, createNW and createNC flags decide whether unknown projects, works
                // and cost entries are inserted. Each defaults to 1 when its row is missing. A
                // non-numeric buffer throws NumberFormatException.
                sql = "select buffer from generaloptions where id=\"createNP\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewProjects = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                sql = "select buffer from generaloptions where id=\"createNW\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewWorks = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                sql = "select buffer from generaloptions where id=\"createNC\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewCostCenters = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                // With mobilegps set to 1, a booking without usable coordinates is redirected to
                // badbooks with errorcode 1 instead of being rejected.
                sql = "select buffer from generaloptions where id=\"mobilegps\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    inclGPS = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                // With ndsusesrvtime set to 1, online bookings take the server clock instead of
                // the date and time the device sent.
                sql = "select buffer from generaloptions where id=\"ndsusesrvtime\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    usesrvtime = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                // Generated key of the booking row just inserted; it is used for the oclocks and
                // mobilets writes and then reset to -1.
                long rec_num = -1;
                // Set once any startCalculation run reports <FINISHED>; it makes the final reply
                // the status text.
                Boolean checkforresult = false;
                int booksize = bookings.size();
                long projectrecord;
                long costrecord;
                long workrecord;
                int count = 0;
                for (HashMap<String, String> booking : bookings) {
                    count++;
                    String sMC = booking.get("mc");
                    // Information lines insert nothing. A <PID> line naming someone other than the
                    // batch persid gets Unknown app ID. Otherwise the reply becomes the HTML
                    // status text, which later bookings in the batch can still overwrite.
                    if (sMC.compareTo("I") == 0) {
                        String spersid = booking.get("persid");
                        if (spersid.contains("<PID>") && !persid.equals(spersid.replace("<PID>", ""))) {
                            returnString = "OK<1>#Unknown app ID!"; // only the person of the app id
                            continue;
                        }
                        returnString = this.getStatusInformation(persid, true);
                        continue;
                    }
                    int mc = 0;
                    boolean error = false;
                    // An empty mc stays 0. A non-numeric mc throws and ends the whole batch.
                    if (!sMC.isEmpty()) {
                        mc = Integer.parseInt(sMC);
                    }
                    dbtable = booking.get("dbtable");
                    String geolong = booking.get("geolong");
                    if (geolong == null) {
                        geolong = "";
                    }
                    // A coordinate of exactly 0 counts as missing, the same as an absent one.
                    if (geolong.equals("0")) {
                        geolong = "";
                    }
                    String geolat = booking.get("geolat");
                    if (geolat == null) {
                        geolat = "";
                    }
                    if (geolat.equals("0")) {
                        geolat = "";
                    }
                    /*
                     * errorcode 0 everything OK 1 GPS data missing or in wrong
                     * format
                     */
                    String errorcode = "0";
                    // Non-short-circuit & and | evaluate every operand but give the same truth
                    // value as && and ||. The booking is redirected to badbooks only when the GPS
                    // option is on and a coordinate is empty.
                    if ((inclGPS == 1) & ((geolong.isEmpty() | geolat.isEmpty()) | (geolong.equals("0") | geolat.equals("0")))) {
                        dbtable = "badbooks";
                        errorcode = "1";
                    }
                    // A longitude of exactly 2 with an empty latitude sets error, so nothing is
                    // inserted for this booking and the reply is OK<1>.
                    if (geolong.equals("2") & geolat.isEmpty()) {
                        dbtable = "badbooks";
                        error = true;
                        returnString = "OK<1>";
                    }
                    String cost = booking.get("cost");
                    if (cost == null) {
                        cost = "";
                    }
                    String work = booking.get("work");
                    if (work == null) {
                        work = "";
                    }
                    String project = booking.get("project");
                    if (project == null) {
                        project = "";
                    }
                    try {
                        // Re-reads each job text's characters as ISO-8859-1 bytes and decodes
                        // those bytes as UTF-8. For example, the two characters Ã¼ become ü again.
                        // Texts that were already correct can come out as replacement characters.
                        if (useISO) {
                            project = new String(project.getBytes("ISO-8859-1"), "UTF-8");
                            work = new String(work.getBytes("ISO-8859-1"), "UTF-8");
                            cost = new String(cost.getBytes("ISO-8859-1"), "UTF-8");
                        }
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Question marks are dropped, which also removes the replacement characters a
                    // failed re-decode can leave behind.
                    project = project.replace("?", "");
                    work = work.replace("?", "");
                    cost = cost.replace("?", "");
                    // The offline field must be an integer string; any other value throws
                    // NumberFormatException.
                    int offline = Integer.parseInt(booking.get("offline"));
                    String getresult = "1";
                    // Every booking but the last in the batch is forced offline. So only the last
                    // one can take the server time or receive the type 2 writeback below.
                    if (count != booksize) {
                        offline = 1;
                        getresult = "0";
                    }
                    String localdate = booking.get("date");
                    String localtime = booking.get("time");
                    String localsecs = booking.get("sec");
                    // The timestamp pattern yyyyMMddHH:mm:ss is cut by position: chars 0–7 give
                    // the date, 8–12 give HH:mm and 14–15 give the seconds. A server time of
                    // 08:30:15 yields localtime 08:30 and localsecs 15.
                    if ((offline == 0) & (usesrvtime == 1)) {
                        String timeStamp = new SimpleDateFormat("yyyyMMddHH:mm:ss").format(Calendar.getInstance().getTime());
                        localdate = timeStamp.substring(0, 8);
                        localtime = timeStamp.substring(8, 13);
                        localsecs = timeStamp.substring(14, 16);
                    }
                    // prevday falls back to the booking date when Tools.prevday throws, so the
                    // calculation range is never left empty.
                    String prevday = localdate;
                    try {
                        prevday = tool.prevday(localdate);
                    } catch (Exception e) {
                    }
                    // Builds the same value as the table expression time*60+sec, so the repeat
                    // query compares like with like. If parseTime returns 510 and sec is 15, time
                    // is 30615.
                    int time = tool.parseTime(localtime) * 60;
                    int sec = Integer.parseInt(localsecs);
                    time += sec;
                    // Only active projects are matched, by code or by name. An unknown project is
                    // inserted with the text as both code and name when creation is allowed.
                    // Otherwise the booking is rejected with the message below.
                    if (!project.isEmpty()) {
                        sql = "select rec_num from `projects` where (code=? or name=?) and active=1";
                        PreparedStatement projectQuery = conn.prepareStatement(sql);
                        projectQuery.setString(1, project);
                        projectQuery.setString(2, project);
                        rs = projectQuery.executeQuery();
                        projectrecord = -1;
                        if (rs.next()) {
                            // rec_num is read as text and parsed with Integer.parseInt, so keys
                            // beyond the int range would throw here.
                            projectrecord = Integer.parseInt(rs.getString("rec_num"));
                        }
                        rs.close();
                        projectQuery.close();
                        if (projectrecord < 0) {
                            if (createNewProjects == 1) {
                                sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                PreparedStatement projectInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                projectInsert.setString(1, project);
                                projectInsert.setString(2, project);
                                int rows = projectInsert.executeUpdate();
                                if (rows > 0) {
                                    try (ResultSet generatedKeys = projectInsert.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            projectrecord = generatedKeys.getLong(1);
                                        } else {
                                            throw new SQLException("Creating new project failed.");
                                        }
                                    }
                                }
                                projectInsert.close();
                            } else {
                                returnString = "OK<1>#Diese Projekt kann nicht bebucht werden.\rProjekt existiert nicht oder ist nicht mehr aktiv!";
                                error = true;
                            }
                        }
                        // The field now holds the record number as text. It stays -1 when creation
                        // was refused or the insert affected no rows.
                        project = Long.toString(projectrecord);
                    }
                    // Works are matched by code or name without any active filter, unlike
                    // projects.
                    if (!work.isEmpty()) {
                        sql = "select rec_num from `works` where code=? or name=?";
                        PreparedStatement workQuery = conn.prepareStatement(sql);
                        workQuery.setString(1, work);
                        workQuery.setString(2, work);
                        rs = workQuery.executeQuery();
                        workrecord = -1;
                        if (rs.next()) {
                            workrecord = Integer.parseInt(rs.getString("rec_num"));
                        }
                        rs.close();
                        workQuery.close();
                        if (workrecord < 0) {
                            if (createNewWorks == 1) {
                                sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                PreparedStatement workInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                workInsert.setString(1, work);
                                workInsert.setString(2, work);
                                int rows = workInsert.executeUpdate();
                                if (rows > 0) {
                                    try (ResultSet generatedKeys = workInsert.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            workrecord = generatedKeys.getLong(1);
                                        } else {
                                            throw new SQLException("Creating new work failed.");
                                        }
                                    }
                                }
                                workInsert.close();
                            } else {
                                returnString = "OK<1>#Dieser Arbeitsgang darf nicht bebucht werden!";
                                error = true;
                            }
                        }
                        work = Long.toString(workrecord);
                    }
                    // Cost entries follow the same lookup-or-create rule as works, guarded by
                    // createNC.
                    if (!cost.isEmpty()) {
                        sql = "select rec_num from `cost` where code=? or name=?";
                        PreparedStatement costQuery = conn.prepareStatement(sql);
                        costQuery.setString(1, cost);
                        costQuery.setString(2, cost);
                        rs = costQuery.executeQuery();
                        costrecord = -1;
                        if (rs.next()) {
                            costrecord = Integer.parseInt(rs.getString("rec_num"));
                        }
                        rs.close();
                        costQuery.close();
                        if (costrecord < 0) {
                            if (createNewCostCenters == 1) {
                                sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                PreparedStatement costInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                costInsert.setString(1, cost);
                                costInsert.setString(2, cost);
                                int rows = costInsert.executeUpdate();
                                if (rows > 0) {
                                    try (ResultSet generatedKeys = costInsert.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            costrecord = generatedKeys.getLong(1);
                                        } else {
                                            throw new SQLException("Creating new costcenter failed");
                                        }
                                    }
                                }
                                costInsert.close();
                            } else {
                                returnString = "OK<1>#Diese Kostenstelle darf nicht bebucht werden!";
                                error = true;
                            }
                        }
                        cost = Long.toString(costrecord);
                    }
                    // Repeat lock: any existing row in the same table for this persid and date
                    // whose time*60+sec lies within nMinute seconds either side blocks the booking
                    // with Wiederholsperre.
                    if (!error & (nMinute != 0)) {
                        // With time 30615 and a window of 180, the query matches rows whose
                        // time*60+sec is between 30435 and 30795 inclusive.
                        String checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ?"
                                + " AND time*60+sec >= " + (time - nMinute) + " AND time*60+sec <= " + (time + nMinute);
                        PreparedStatement checkQuery = conn.prepareStatement(checkSQL);
                        checkQuery.setString(1, persid);
                        checkQuery.setString(2, localdate);
                        ResultSet rsmc = checkQuery.executeQuery();
                        if (rsmc.next()) {
                            returnString = "OK<1>#Wiederholsperre!";
                            error = true;
                        }
                        checkQuery.close();
                    }
                    if (!error) {
                        // Codes above 6 are reduced by 7, which undoes the code+7 value that
                        // getUsedFunctionKeys sends to the app for each function key; for example,
                        // 9 is stored as 2.
                        if (mc > 6) {
                            mc = mc - 7;
                        }
                        // time and orgtime both receive parseTime of the local time and sec the
                        // parsed seconds. gstn is fixed at 999, and errorcode comes from the GPS
                        // check above.
                        sql = "insert into " + dbtable + " (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, ?, "
                                + tool.parseTime(localtime) + ", " + tool.parseTime(localtime) + ", " + Integer.parseInt(localsecs)
                                + ", 999, " + mc + ", ?, ?, ?, ?, ?, ? )";
                        PreparedStatement bookingInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        bookingInsert.setString(1, persid);
                        bookingInsert.setString(2, localdate);
                        bookingInsert.setString(3, geolong);
                        bookingInsert.setString(4, geolat);
                        bookingInsert.setString(5, cost);
                        bookingInsert.setString(6, work);
                        bookingInsert.setString(7, project);
                        bookingInsert.setString(8, errorcode);
                        int rows = bookingInsert.executeUpdate();
                        if (rows > 0) {
                            // A successful insert clears any message left by earlier bookings in
                            // the batch.
                            returnString = "";
                            if (dbtable != "badbooks") {
                                try (ResultSet generatedKeys = bookingInsert.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                        rec_num = generatedKeys.getLong(1);
                                    } else {
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }
                                // Server time in the same units as parseTime. It is compared with
                                // the booking time to decide whether the server time is written
                                // back.
                                int tsforclocking = tool.parseTime(new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
                                Boolean writebackservertime = false;
                                // An online booking whose local time lies outside the range
                                // tsforclocking-1 to tsforclocking gets an oclocks row of type 2.
                                // An offline booking always gets type 1. Both set mobilets. With
                                // tsforclocking 510, a local time of 508 is written back, while
                                // 509 or 510 is not.
                                if (offline != 1) {
                                    if ((tool.parseTime(localtime) < (tsforclocking - 1)) | tool.parseTime(localtime) > (tsforclocking)) {
                                        writebackservertime = true;
                                        sql = "insert into oclocks (msgtype, tblname,recordid) values (\"2\", \"" + dbtable + "\", \"" + rec_num + "\")";
                                        try {
                                            statement.executeUpdate(sql);
                                        } catch (Exception ex) {
                                            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                    }
                                } else {
                                    writebackservertime = true;
                                    sql = "insert into oclocks (msgtype, tblname,recordid) values (\"1\", \"" + dbtable + "\", \"" + rec_num + "\")";
                                    try {
                                        statement.executeUpdate(sql);
                                    } catch (Exception ex) {
                                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                                if (writebackservertime) {
                                    sql = "update " + dbtable + " set mobilets=" + tsforclocking + " where rec_num=\"" + rec_num + "\"";
                                    try {
                                        statement.executeUpdate(sql);
                                    } catch (Exception ex) {
                                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                                // Reset so the next booking in the loop cannot reuse this key.
                                rec_num = -1;
                                // Recalculation covers the previous day through the booking date.
                                // Only a <FINISHED> result arms the status reply; any other result
                                // leaves the empty reply from the insert.
                                if (startCalculation(prevday, localdate, Long.parseLong(persid)).equals("<FINISHED>")) {
                                    checkforresult = true;
                                    returnString = "OK<1>#";
                                }
                            } else {
                                // Rows stored in the error table get the missing-GPS message
                                // placed in front of the current reply.
                                returnString = "OK<1>#Fehler! <BR>Fehlende GPS-Daten!" + returnString;
                            }
                        } else {
                            // NOOP signals that the insert affected no rows.
                            returnString = "NOOP";
                        }
                        bookingInsert.close();
                    }
                }
                // The plain-text status replaces whatever the loop left, after all bookings are
                // processed.
                if (checkforresult) {
                    returnString = this.getStatusInformation(persid, false);
                }
                statement.close();
                conn.close();
            }
        } else {
            returnString = "OK<1>#Unknown app ID!";
        }
        return returnString;
    }

    /**
     * Stores a terminal's batch of bookings and records the batch stamp. Each booking is skipped
     * if it is older than the cutoff, and dropped as a duplicate if the time window or an
     * identical clockings string finds it. Otherwise a clockings row is added, the job fields are
     * resolved, a booking row is inserted and a calcta request is queued. Any exception ends the
     * batch with an empty reply, and l_clockid then stays unchanged.
     */
    public String writeTerminalBookingToDB(List<HashMap<String, String>> bookings, String terminalsn, String clockingstamp) throws SQLException, IclockException, IOException {
        String returnString = "";
        Logger logger = Logger.getLogger(iClock.class.getName());
        try {
            String dbtable = "";
            Tools tool = new Tools();
            int nMinute = 0;
            try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();
            // The terminal's code is stored as gstn on each booking, and its mc is the fallback
            // for bookings whose mc is 0. Unknown terminals keep 0 for both.
            String sql = "select code,mc from termdef where termnr=?";
            PreparedStatement termQuery = conn.prepareStatement(sql);
            termQuery.setString(1, terminalsn);
            ResultSet rs = termQuery.executeQuery();
            int termcode = 0;
            int defaultmc = 0;
            if (rs.next()) {
                String sterm = rs.getString("code");
                if (sterm != null) {
                    termcode = Integer.parseInt(sterm);
                }
                String sMC = rs.getString("mc");
                if (sMC != null) {
                    if (sMC.length() > 0) {
                        defaultmc = Integer.parseInt(sMC);
                    }
                }
            }
            rs.close();
            termQuery.close();
            // Same NMINUTE rule as for app bookings: minutes become seconds, and 0 becomes 5.
            sql = "select buffer from generaloptions where id=\"NMINUTE\"";
            rs = statement.executeQuery(sql);
            if (rs.next()) {
                String sNMinute = rs.getString("buffer");
                nMinute = Integer.parseInt(sNMinute);
            }
            rs.close();
            nMinute = nMinute * 60;
            if (nMinute == 0) {
                nMinute = 5;
            }
            for (HashMap<String, String> booking : bookings) {
                dbtable = booking.get("dbtable");
                logger.info(booking.get("date") + " - " + booking.get("time") + " - " + booking.get("persid"));
                String clockdate = booking.get("date");
                // Dates are fixed-width yyyyMMdd strings, so a string comparison orders them by
                // date. Older bookings are only logged and answered OK, so the terminal stops
                // resending them.
                if(clockdate.compareTo("20251001") < 0) {
                    logger.info("Datensatz vor 01.10.25");
                    returnString = "OK\r\n";
                    continue;
                }
                boolean badclocking = false;
                /**
                 * errorcode 0 everything OK 1 GPS data missing or in wrong
                 * format
                 */
                String errorcode = "0";
                String persid = "";
                String cost = "";
                String work = "";
                String project = "";

                // persid is either the resolved persid or, for unknown users, the raw terminal id
                // that parseTerminalBody sent to badbooks.
                try {
                    persid = booking.get("persid");
                    cost = booking.get("cost");
                    if (cost == null) {
                        cost = "";
                    }
                    work = booking.get("work");
                    if (work == null) {
                        work = "";
                    }
                    project = booking.get("project");
                    if (project == null) {
                        project = "";
                    }
                } catch (Exception ignore) {
                    logger.info("Exception checking project data!");
                }
                boolean found = false;

                // Seconds value in the scale of time*60+sec, used only for the repeat window
                // below.
                int time = tool.parseTime(booking.get("time")) * 60;
                int sec = Integer.parseInt(booking.get("sec"));
                time += sec;
                String checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ?"
                        + " AND time*60+sec >= " + (time - nMinute) + " AND time*60+sec <= " + (time + nMinute);
                PreparedStatement checkQuery = conn.prepareStatement(checkSQL);
                checkQuery.setString(1, persid);
                checkQuery.setString(2, booking.get("date"));
                ResultSet rsmc = checkQuery.executeQuery();
                if ((rsmc != null) && rsmc.next()) {
                    found = true;
                }
                checkQuery.close();
                int iTime = tool.parseTime(booking.get("time"));
                // The reduction by 7 runs before the default check. So a terminal mc of 7 becomes
                // 0 and then takes the terminal's default mc.
                int mc = Integer.parseInt(booking.get("mc"));
                if (mc > 6) {
                    mc = mc - 7;
                }
                if(mc == 0) {
                    mc = defaultmc;
                }
                // The fingerprint joins persid, date, time, seconds, terminal code, mc and the
                // unresolved job texts with tabs. Two uploads of the same clocking therefore
                // produce the same string.
                String clockingstr = "PERSID:" + persid + "\t" + booking.get("date") + "\t" + iTime + "\t" + sec + "\t" + termcode + "\t" + mc + "\t" + project + "\t" + work + "\t" + cost;
                // Second duplicate check, for bookings that fall outside the time window but were
                // already received once, such as a resent batch.
                if (!found) {
                    checkSQL = "select rec_num from clockings where clockstr = ?";
                    PreparedStatement clockingQuery = conn.prepareStatement(checkSQL);
                    clockingQuery.setString(1, clockingstr);
                    ResultSet rsmctest = clockingQuery.executeQuery();
                    if ((rsmctest != null) && rsmctest.next()) {
                        found = true;
                    }
                    clockingQuery.close();
                }
                // The raw clocking is kept with imported 0, separately from the booking row
                // written below.
                if (!found) {
                    String insertSQL = "insert into clockings (clockstr, imported) values (?, \"0\")";
                    PreparedStatement clockingInsert = conn.prepareStatement(insertSQL);
                    clockingInsert.setString(1, clockingstr);
                    int rows = clockingInsert.executeUpdate();
                    clockingInsert.close();
                    if (rows > 0) {
                        returnString = "OK";
                    }
                } else {
                    returnString = "OK";
                }
                boolean bioadmin = false;
                if (bioadmin) {
                } else {
                    if (!found) {
                        Boolean error = false;
                        int createNewCostCenters = 1;
                        int createNewWorks = 1;
                        int createNewProjects = 1;
                        // Job texts are resolved with the same lookup-or-insert rules as for app
                        // bookings, so the stored fields hold record numbers.
                        if (!project.isEmpty()) {
                            sql = "select rec_num from `projects` where (code=? or name=?) and active=1";
                            PreparedStatement projectQuery = conn.prepareStatement(sql);
                            projectQuery.setString(1, project);
                            projectQuery.setString(2, project);
                            rs = projectQuery.executeQuery();
                            long projectrecord = -1;
                            if (rs.next()) {
                                projectrecord = Integer.parseInt(rs.getString("rec_num"));
                            }
                            rs.close();
                            projectQuery.close();
                            if (projectrecord < 0) {
                                if (createNewProjects == 1) {
                                    sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                    PreparedStatement projectInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                    projectInsert.setString(1, project);
                                    projectInsert.setString(2, project);
                                    int rows = projectInsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = projectInsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                projectrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new project failed.");
                                            }
                                        }
                                    }
                                    projectInsert.close();
                                } else {
                                    returnString = "OK<1>#Diese Projekt kann nicht bebucht werden.\rProjekt existiert nicht oder ist nicht mehr aktiv!";
                                    error = true;
                                }
                            }
                            project = Long.toString(projectrecord);
                        }
                        if (!work.isEmpty()) {
                            sql = "select rec_num from `works` where code=? or name=?";
                            PreparedStatement workQuery = conn.prepareStatement(sql);
                            workQuery.setString(1, work);
                            workQuery.setString(2, work);
                            rs = workQuery.executeQuery();
                            long workrecord = -1;
                            if (rs.next()) {
                                workrecord = Integer.parseInt(rs.getString("rec_num"));
                            }
                            rs.close();
                            workQuery.close();
                            if (workrecord < 0) {
                                if (createNewWorks == 1) {
                                    sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                    PreparedStatement workInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                    workInsert.setString(1, work);
                                    workInsert.setString(2, work);
                                    int rows = workInsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = workInsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                workrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new work failed.");
                                            }
                                        }
                                    }
                                    workInsert.close();
                                } else {
                                    returnString = "OK<1>#Dieser Arbeitsgang darf nicht bebucht werden!";
                                    error = true;
                                }
                            }
                            work = Long.toString(workrecord);
                        }
                        if (!cost.isEmpty()) {
                            sql = "select rec_num from `cost` where code=? or name=?";
                            PreparedStatement costQuery = conn.prepareStatement(sql);
                            costQuery.setString(1, cost);
                            costQuery.setString(2, cost);
                            rs = costQuery.executeQuery();
                            long costrecord = -1;
                            if (rs.next()) {
                                costrecord = Integer.parseInt(rs.getString("rec_num"));
                            }
                            rs.close();
                            costQuery.close();
                            if (costrecord < 0) {
                                if (createNewCostCenters == 1) {
                                    sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                    PreparedStatement costInsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                    costInsert.setString(1, cost);
                                    costInsert.setString(2, cost);
                                    int rows = costInsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = costInsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                costrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new costcenter failed");
                                            }
                                        }
                                    }
                                    costInsert.close();
                                } else {
                                    returnString = "OK<1>#Diese Kostenstelle darf nicht bebucht werden!";
                                    error = true;
                                }
                            }
                            cost = Long.toString(costrecord);
                        }
                        // Only the date, persid and job fields are bound; the times, the terminal
                        // code and mc are numbers placed directly into the SQL text.
                        sql = "insert into " + dbtable + " (persid, date, time,sec,orgtime, gstn,mc, cost, work, project) values (?, ?, "
                                + iTime + ", " + sec + ", " + iTime + ", "
                                + termcode +", " + mc +", ?, ?, ?)";
                        PreparedStatement bookingInsert = conn.prepareStatement(sql);
                        bookingInsert.setString(1, persid);
                        bookingInsert.setString(2, booking.get("date"));
                        bookingInsert.setString(3, cost);
                        bookingInsert.setString(4, work);
                        bookingInsert.setString(5, project);
                        int rows = bookingInsert.executeUpdate();
                        bookingInsert.close();
                        // Each stored booking queues a calcta row covering just its own date, and
                        // the reply becomes OK followed by CRLF.
                        if (rows > 0) {
                            returnString = "";
                            if (!badclocking) {
                                String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, 0)";
                                PreparedStatement calcInsert = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS);
                                calcInsert.setString(1, persid);
                                calcInsert.setString(2, booking.get("date"));
                                calcInsert.setString(3, booking.get("date"));
                                calcInsert.executeUpdate();
                                calcInsert.close();
                                returnString = "OK\r\n";
                            } else {
                                returnString = "";
                                logger.info("Wrote into badclockings");
                            }
                        } else {
                            // An insert that affected no rows leaves an empty reply, which the
                            // terminal does not take as OK.
                            returnString = "";
                            logger.info("Could not write record into bk table!");
                        }
                    }
                }
            }
            // Runs once after the loop. The stamp stored here is what getTerminalInitParam returns
            // as Stamp= on the terminal's next option request.
            sql = "update termdef set l_clockid=? where termnr=?";
            PreparedStatement stampUpdate = conn.prepareStatement(sql);
            stampUpdate.setString(1, clockingstamp);
            stampUpdate.setString(2, terminalsn);
            stampUpdate.executeUpdate();
            stampUpdate.close();
            statement.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception to write record into bk table!", e);
            returnString = ""; // not OK: the terminal sends the clockings again
        }
        return returnString;
    }

    /**
     * Upserts user and fingerprint lines. USER lines go to ndsuserd keyed by userid, and FP lines
     * go to enrollsud keyed by id. The values list holds the bind values in placeholder order. It
     * is cleared after every line, and sql is reset after each execution. So a line that builds no
     * statement, such as an unknown type or a rejected finger id, executes nothing.
     */
    private String writeUserDataToDB(List<HashMap<String, String>> data) throws SQLException, IclockException {
        String returnString = "";
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        String sql = "";
        List<String> values = new ArrayList<>();
        for (HashMap<String, String> ud : data) {
            String type = ud.get("type");
            String userid = ud.get("id");
            String userdata = ud.get("data");
            int recnum = -1;
            switch (type) {
                case "USER":
                    // The received timestamp is stored with imported set back to 0 on both insert
                    // and update.
                    String timestamp = Tools.getTimeStamp();
                    String checkSQL = "select rec_num from ndsuserd where userid = ?";
                    PreparedStatement checkQuery = conn.prepareStatement(checkSQL);
                    checkQuery.setString(1, userid);
                    ResultSet rsmc = checkQuery.executeQuery();
                    if ((rsmc != null) && rsmc.next()) {
                        recnum = Integer.parseInt(rsmc.getString("rec_num"));
                    }
                    checkQuery.close();
                    if (recnum > 0) {
                        // An existing row is overwritten in place, and imported returns to 0 so
                        // the line is picked up again.
                        sql = "update ndsuserd set line1=?,imported=0,received=? where rec_num=" + recnum;
                        values.add(userdata);
                        values.add(timestamp);
                    } else {
                        sql = "insert into ndsuserd (userid, line1, imported,received) values (?, ?, \"0\",?)";
                        values.add(userid);
                        values.add(userdata);
                        values.add(timestamp);
                    }
                    break;
                case "FP":
                    checkSQL = "select rec_num from enrollsud where id = ?";
                    checkQuery = conn.prepareStatement(checkSQL);
                    checkQuery.setString(1, userid);
                    rsmc = checkQuery.executeQuery();
                    if ((rsmc != null) && rsmc.next()) {
                        recnum = Integer.parseInt(rsmc.getString("rec_num"));
                    }
                    checkQuery.close();
                    // Tab field 1 carries FID= and the finger index, and field 4 carries the
                    // template after a 4-character prefix. The finger index is concatenated into
                    // the column names, so only word characters are accepted.
                    String[] explode = userdata.split("\t");
                    String fid = explode[1];
                    fid = fid.replace("FID=", "");
                    if (!fid.matches("\\w+")) {
                        break;
                    }
                    String template[] = {"", "", "", "", "", "", ""};
                    explode[4] = explode[4].substring(4);
                    int i = 0;
                    // Splits the template into pieces of at most 254 characters, filling the seven
                    // slots in order. A 600-character template fills slots 0 to 2 with 254, 254
                    // and 92 characters, and slots 3 to 6 stay empty.
                    while (!explode[4].isEmpty()) {
                        int length = explode[4].length();
                        if (length > 254) {
                            length = 254;
                        }
                        template[i] = explode[4].substring(0, length);
                        if (explode[4].length() > 254) {
                            explode[4] = explode[4].substring(254);
                        } else {
                            explode[4] = "";
                        }
                        i++;
                    }
                    if (recnum > 0) {
                        sql = "update enrollsud ";
                        // Builds one placeholder per slot. With finger index 3 the columns are
                        // enroll30 through enroll36, bound to the seven template pieces.
                        for (i = 0; i < 7; i++) {
                            if (i == 0) {
                                sql += "set ";
                            } else {
                                sql += ",";
                            }
                            sql += "enroll" + fid + Integer.toString(i) + "=?";
                            values.add(template[i]);
                        }
                        sql += " where rec_num=" + recnum;
                    } else {
                        // Insert variant: one placeholder for id followed by the same seven slot
                        // columns.
                        sql = "insert into enrollsud (id, enroll" + fid + "0,enroll" + fid + "1,enroll" + fid + "2,enroll" + fid + "3,enroll" + fid
                                + "4,enroll" + fid + "5,enroll" + fid
                                + "6) values (?, ?, ?, ?, ?, ?, ?, ?)";
                        values.add(userid);
                        for (i = 0; i < 7; i++) {
                            values.add(template[i]);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (!sql.isEmpty()) {
                PreparedStatement userUpdate = conn.prepareStatement(sql);
                for (int p = 0; p < values.size(); p++) {
                    userUpdate.setString(p + 1, values.get(p));
                }
                userUpdate.executeUpdate();
                userUpdate.close();
                sql = "";
            }
            values.clear();
        }
        returnString = "OK";
        conn.close();
        return returnString;
    }

    /**
     * Maps an app id to a persid. It returns an empty string for a null, empty or unknown id. It
     * returns the disabled marker when check is true and atm is 0, and filenr otherwise. A
     * non-numeric atm throws.
     */
    public String getPersidByAppID(String appid, boolean check) throws SQLException, NamingException {
        if (appid == null) {
            return "";
        }
        if (appid.isEmpty()) {
            return "";
        }
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        String persid = "";
        String sql = "select filenr,atm from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            String enabledmobile = rs.getString("atm");
            int isEnabledMobile = Integer.parseInt(enabledmobile);
            if (!check) {
                isEnabledMobile = 1;
            }
            if (isEnabledMobile == 0) {
                persid = "mobile clocking not enabled";
            } else {
                persid = rs.getString("filenr");
            }
        }
        rs.close();
        statement.close();
        conn.close();
        return persid;
    }

    /**
     * Builds one UserStatus line per ct row for today or yesterday that covers the current time.
     * An odd hard15 gives status 1 and an even one gives 0, so 3 gives 1 and 2 gives 0. The persid
     * goes straight into the IN list.
     */
    String getStatus(String persid) throws SQLException {
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();
        String returnString = "";
        String sql = "";
        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Yesterday's row counts only when its hard11 exceeds the current time plus 1440. At 01:00
        // that is 60 + 1440 = 1500.
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);

        Date datetoday = new Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);
        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());

        String persids = persid;
        // Tables are per month, named ct plus yyyyMM. Yesterday can therefore be read from the
        // previous month's table.
        sql
                = "select mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6)
                + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (" + persids
                + ") union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6)
                + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (" + persids
                + "))cttable";
        if (!sql.isEmpty()) {
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                int cntclockings = Integer.parseInt(rs.getString("hard15"));
                int status = 0;
                if ((cntclockings % 2) == 1) {
                    status = 1;
                }
                returnString += "UserStatus=" + status + "\r\n";
            }
            rs.close();
            conn.close();
        }
        return returnString;
    }

    /**
     * Resolves a terminal user id to a persid. By default cardnr is searched. A <APPID> tag
     * switches the search to appid and a <PERSID> tag switches it to filenr; if both tags are
     * present, the later check wins. The result is an empty string when there is no exact match or
     * any exception occurs.
     */
    public String getPersidByUserID(String userid) {
        String persid = "";
        try {
            Connection conn;
            conn = DBHandler.datasource.getConnection();
            String searchfield = "cardnr";
            if(userid.contains("<APPID>")) {
                userid = userid.replace("<APPID>", "");
                searchfield = "appid";
            }
            if(userid.contains("<PERSID>")) {
                userid = userid.replace("<PERSID>", "");
                searchfield = "filenr";
            }
            String sql = "select filenr,"+searchfield+" from persstam where "+searchfield+"=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, userid);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                String tmp = rs.getString(searchfield);
                // The stored value must also equal the id as a Java string, on top of the
                // database's own comparison.
                if (tmp.equals(userid)) {
                    persid = rs.getString("filenr");
                }
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            Logger logger = Logger.getLogger(iClock.class.getName());
            logger.info("Could not open database to receive employee data!");
        }
        return persid;
    }

    /**
     * Reads the body line by line and appends CRLF after every line, whatever ending the client
     * used. An empty body gives an empty string, and read errors keep whatever was read so far.
     */
    private void getBody() {
        final StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;
        try {
            bR = this.cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB.append(line);
                sB.append("\r\n");
            }

        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        this.packageBody = sB.toString();
    }

    /**
     * Builds the terminal option block. Stamp and OpStamp return the stamps saved by the last
     * uploads, and the interval value sets both Delay and ErrorDelay. An unknown serial gets a new
     * termdef record through Tools and the defaults shown. Every call updates l_access; SQL errors
     * are logged and give an empty reply.
     */
    public String getTerminalInitParam(String terminalsn) {
        String returnString = "";
        try {
            DBHandler.getInstance();
            Connection conn;
            conn = DBHandler.datasource.getConnection();
            String sql = "select * from termdef where termnr=?";
            PreparedStatement termQuery = conn.prepareStatement(sql);
            termQuery.setString(1, terminalsn);
            ResultSet rsIP = termQuery.executeQuery();
            String timezone = "*";
            String interval = "60";
            String lUserID= "";
            String lClockID= "";
            if (rsIP.next()) {
                timezone = rsIP.getString("timezone");
                interval = rsIP.getString("interval");
                lUserID = rsIP.getString("l_userid");
                lClockID = rsIP.getString("l_clockid");
                // Null stamps become empty strings, since concatenating null would write the text
                // null into the option block.
                if(lUserID == null) lUserID = "";
                if(lClockID == null) lClockID = "";
            }else {
                Tools tools = new Tools();
                tools.CreateNewTerminalRecord(terminalsn, "16");
            }
            // An asterisk means the server's current offset is used, in whole hours by integer
            // division. For example, 3600000 ms gives 1 and 5400000 ms also gives 1.
            if (timezone.equals("*")) {
                TimeZone tz = TimeZone.getDefault();
                Calendar cal = GregorianCalendar.getInstance(tz);
                int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
                timezone = String.format("%d", offsetInMillis / 3600000);
            }

            returnString = String.format("GET OPTION FROM:%s\r\n", terminalsn);
            returnString = returnString.concat("Stamp=" + lClockID +"\r\nOpStamp=" + lUserID +"\r\nPhotoStamp=\r\nErrorDelay="+interval+"\r\nDelay="+interval+"\r\nTransTimes=00:00;14:05\r\nTransInterval=1\r\nTransFlag=1111000000\r\nRealtime=1\r\nEncrypt=0\r\nTimeZoneClock=2\r\n");
            returnString = returnString.concat("TimeZone=" + timezone);
            String timestamp = Tools.getTimeStamp();
            sql = "update termdef set l_access=? where termnr=?";
            PreparedStatement accessUpdate = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            accessUpdate.setString(1, timestamp);
            accessUpdate.setString(2, terminalsn);
            accessUpdate.executeUpdate();
            accessUpdate.close();
            termQuery.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }

    /**
     * The app option block is the personal section followed by the function key list, each
     * converted separately when useISO is set.
     */
    public String getAppInitParam(String appid) throws SQLException {
        String returnString = "";
        returnString = getPersonalInitParam(appid);
        returnString = returnString.concat(getUsedFunctionKeys());
        return returnString;
    }

    /**
     * Builds the app's personal option section. For a known app id, flags come from injob and atm,
     * and the current status lines come from getStatus. An unknown id adds ukapid. The first lctmp
     * row is then checked by fixed character positions to choose iClockVers and reqsup, or to add
     * a diagnostic message. The block ends with an empty line.
     */
    public String getPersonalInitParam(String appid) throws SQLException {
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        String inclProject = "";
        String mobileEnabled = "";
        Statement statement = conn.createStatement();
        String unknownappid = "";
        String currentuserstatus = "";
        if (!appid.isEmpty()) {
            String sql = "select * from persstam where appid=?";
            PreparedStatement appQuery = conn.prepareStatement(sql);
            appQuery.setString(1, appid);
            ResultSet rsIP = appQuery.executeQuery();
            if (rsIP.next()) {
                String persid = rsIP.getString("filenr");
                String test = rsIP.getString("injob");
                if (test.contentEquals("T")) {
                    inclProject = "ProjectEnabled\r\n";
                }
                test = rsIP.getString("atm");
                if (test.contentEquals("1")) {
                    mobileEnabled = "MobileEnabled\r\n";
                }
                currentuserstatus = this.getStatus(persid);
            } else {
                unknownappid = "ukapid\r\n";
            }
        }
        String sql = "select ll from lctmp";
        String iclockversion = "1";
        String requestssupported = "";
        String addmsg = "";
        // Only the first row of lctmp is read; a missing row just adds a message and keeps version
        // 1.
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            String licence = rs.getString("ll");
            if (licence.length() > 27) {
                String version = licence.substring(4, 5);
                version = licence.substring(8, 9);
                if (version.equals("L")) {
                    iclockversion = "9";
                    version = licence.substring(27, 29);
                    if (version.equals("Z;")) {
                        requestssupported = "reqsup\r\n";
                    } else {
                        addmsg = "missing request: " + version;
                    }
                } else {
                    addmsg = "wrong ll version: " + version;
                }
            } else {
                addmsg = "ll string too short";
            }
        } else {
            addmsg = "could not find ll record!";
        }
        String returnString = String.format("GET OPTION FROM:%s\r\n", appid);
        returnString = returnString.concat("Stamp=\r\nOpStamp=\r\nPhotoStamp=\r\nErrorDelay=60\r\nDelay=60\r\nTransTimes=00:00;14:05\r\nTransInterval=1\r\nTransFlag=1111000000\r\nRealtime=1\r\nEncrypt=0\r\nTimeZoneClock=2\r\n");
        returnString = returnString.concat(inclProject + "TimeZone=1\r\niClockVers=" + iclockversion + "\r\n"
                + requestssupported + unknownappid + mobileEnabled + currentuserstatus + addmsg + "\r\n\r\n");

        try {
            if (useISO) {
                // Each UTF-8 byte of the reply becomes one character, the reverse of the
                // re-decoding done on incoming job texts.
                returnString = new String(returnString.getBytes("UTF-8"), "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        conn.close();
        return returnString;
    }

    /**
     * Lists the function keys for the app, one line per mcdef row with showinsoftterm 1 and chlog
     * F, ordered by code. Each line is code#code+7#name#short#color#. A color that is not a number
     * is replaced by a fixed default. When no row exists, two placeholder lines are sent so the
     * list is never empty.
     */
    public String getUsedFunctionKeys() throws SQLException {
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();
        String sql = "";
        String returnString = "";
        returnString = returnString.concat("#function_keys\r\n");
        sql = "select code, name, short, color from mcdef where showinsoftterm=1 and chlog='F' order by code";
        ResultSet rsmc = statement.executeQuery(sql);
        int count = 0;
        while (rsmc.next()) {
            try {
                returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), Long.parseLong(rsmc.getString("color"))));
            } catch (NumberFormatException nex) {
                returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), 10000000));
            }
            count++;
        }
        if (count == 0) {
            returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
            returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
        }

        returnString = returnString.concat("#end_function_keys\r\n");
        try {
            if (useISO) {
                returnString = new String(returnString.getBytes("UTF-8"), "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        rsmc.close();
        conn.close();
        return returnString;
    }

    /**
     * Parses app lines into booking maps. Tab fields are 0 persid, 1 date and time, 2 mc, 3
     * longitude, 4 latitude, 5 job text split by <#>, and 6 offline flag. Empty lines are skipped.
     * A line with fewer than seven fields throws ArrayIndexOutOfBoundsException, and a bad date
     * throws IclockException, so the whole batch fails.
     */
    public List<HashMap<String, String>> parseAppBody() throws IOException, IclockException {
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = this.packageBody.split("\r\n");
        for (String line : lines) {
            if (!line.isEmpty()) {
                String[] explode = line.split("\t");
                String[] dateinfo = this.parseDate(explode[1]);
                String[] projInfo = this.parseWork(explode[5]);
                HashMap<String, String> booking = new HashMap<>();
                booking.put("persid", explode[0]);
                booking.put("date", dateinfo[0]);
                booking.put("time", dateinfo[1]);
                booking.put("sec", dateinfo[2]);
                booking.put("dbtable", dateinfo[3]);
                booking.put("mc", explode[2]);
                booking.put("geolong", explode[3]);
                booking.put("geolat", explode[4]);
                booking.put("cost", projInfo[2]);
                booking.put("work", projInfo[1]);
                booking.put("project", projInfo[0]);
                booking.put("offline", explode[6]);
                bookings.add(booking);
            }
        }
        return bookings;
    }

    /**
     * Parses user lines: the first tab field is a type word, a space and PIN= followed by the id.
     * The whole line is kept as data for writeUserDataToDB to split again.
     */
    private List<HashMap<String, String>> parseUserDataBody() throws IOException, IclockException, SQLException {
        List<HashMap<String, String>> userdata = new ArrayList<>();
        String[] lines = this.packageBody.split("\r\n");
        for (String line : lines) {
            String[] explode = line.split("\t");
            HashMap<String, String> ud = new HashMap<>();
            String[] tabledata = explode[0].split(" ");
            ud.put("type", tabledata[0]);
            String userid = tabledata[1];
            userid = userid.replace("PIN=", "");
            ud.put("id", userid);
            ud.put("data", line);
            userdata.add(ud);
        }
        return userdata;
    }

    /**
     * Parses terminal lines. Tab fields are 0 user id, 1 date and time, 2 mc and 4 job code. The
     * persid is looked up once per line. A user that cannot be resolved is sent to badbooks with
     * the raw id as persid, while known users go to the bk table of the booking month.
     */
    public List<HashMap<String, String>> parseTerminalBody() throws IOException, IclockException, SQLException {
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = this.packageBody.split("\r\n");
        for (String line : lines) {
            String innerpersid;
            String[] explode = line.split("\t");
            String[] dateinfo = this.parseDate(explode[1]);
            String[] projInfo = this.parseTerminalJobString(explode[4]);
            HashMap<String, String> booking = new HashMap<>();
            innerpersid = this.getPersidByUserID(explode[0]);
            booking.put("date", dateinfo[0]);
            booking.put("time", dateinfo[1]);
            booking.put("sec", dateinfo[2]);
            if (innerpersid.isEmpty()) {
                booking.put("dbtable", "badbooks");
                booking.put("persid", explode[0]);
            } else {
                booking.put("persid", innerpersid);
                booking.put("dbtable", dateinfo[3]);
            }
            booking.put("mc", explode[2]);
            booking.put("cost", projInfo[2]);
            booking.put("work", projInfo[1]);
            booking.put("project", projInfo[0]);
            bookings.add(booking);
            String clockingstr = innerpersid + "\t" + dateinfo[0] + "\t" + dateinfo[1] + ":" + dateinfo[2] + "\t1\t" + explode[2] + "\t0";
            try {
                ExportData("", clockingstr);
            } catch (Exception e) {

            }
        }
        return bookings;
    }

    private String[] parseDate(String date) throws IclockException {
        // A timestamp without seconds, 16 characters long as in YYYY-MM-DD HH:MM, gets :00
        // appended before the length check.
        if (date.length() == 16) {
            date = date + ":00";
        }
        if (date != null && !date.isEmpty() && date.length() >= 19) {
            String[] retArray = new String[4];
            // Characters 0–9 with dots and dashes removed must leave exactly eight digits.
            // Characters 11–15 give HH:mm and 17–18 the seconds.
            retArray[0] = date.substring(0, 10).replace(".", "");
            retArray[0] = retArray[0].replace("-", "");
            retArray[1] = date.substring(11, 16);
            retArray[2] = date.substring(17, 19);
            if (!retArray[0].matches("\\d{8}")) {
                throw new IclockException("Invalid date value received.");
            }
            // The first six digits name the monthly table, so the digits are expected in year,
            // month, day order.
            retArray[3] = "bk" + retArray[0].substring(0, 6); //monthly table
            return retArray;
        } else {
            throw new IclockException("Invalid date value received.");
        }
    }

    /**
     * Splits an app job string on <#> into project, work and cost. For example, A<#>B<#>C gives A,
     * B and C. A string without the separator, or exactly <#><#>, leaves all three empty.
     */
    private String[] parseWork(String pString) throws IclockException {
        String[] retArray = new String[3];
        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        if (pString == null || pString.isEmpty() || pString.equals("<#><#>")) {
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        } else {
            if (pString.contains("<#>")) {
                String[] splitstr = pString.split("<#>");
                retArray[0] = splitstr[0];
                if (splitstr.length > 1) {
                    retArray[1] = splitstr[1];
                }
                if (splitstr.length > 2) {
                    retArray[2] = splitstr[2];
                }
            }
        }
        return retArray;
    }

    /*
     * returns the 3 values of the project-string <PROJECT><WORK><COST>
     */
    private String[] parseTerminalJobString(String pString) throws IclockException {
        // Cuts a terminal job code by fixed lengths into project, work and cost. A null, empty or
        // 0 code gives three empty strings.
        String[] retArray = new String[3];
        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        if (pString == null || pString.isEmpty() || pString.equals("0")) {
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        } else {
            // Defaults are 7 for the task length and 0 for work and cost. The scrdecod row
            // replaces each with the first digit of its column after spaces are removed. A
            // database error keeps the defaults.
            int lentask = 7;
            int lencost = 0;
            int lenwork = 0;
            try (Connection conn = DBHandler.datasource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select lentask,lencost,lenwork from scrdecod LIMIT 1";
                ResultSet rs;
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String tmp = rs.getString("lentask");
                    tmp = tmp.replace(" ", "");
                    lentask = Integer.parseInt(tmp.substring(0, 1));
                    tmp = rs.getString("lenwork");
                    tmp = tmp.replace(" ", "");
                    lenwork = Integer.parseInt(tmp.substring(0, 1));
                    tmp = rs.getString("lencost");
                    tmp = tmp.replace(" ", "");
                    lencost = Integer.parseInt(tmp.substring(0, 1));
                    rs.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!pString.isEmpty()) {
                if (lentask > pString.length()) {
                    lentask = pString.length();
                }
                retArray[0] = pString.substring(0, lentask);
                // Work and cost are taken only when the code is longer than the parts before them
                // plus one. With lengths 3, 2 and 2, the code 1234567 gives 123, 45 and 67. The
                // code 1234 gives only 123, with work and cost empty.
                if (pString.length() > (lentask + 1)) {
                    if (lenwork > 0) {
                        if ((lentask + lenwork) > pString.length()) {
                            lenwork = pString.length() - lentask;
                        }
                        retArray[1] = pString.substring(lentask, lentask + lenwork);
                    }
                    if (pString.length() > (lentask + lenwork + 1)) {
                        if (lencost > 0) {
                            if ((lentask + lenwork + lencost) > pString.length()) {
                                lencost = pString.length() - lentask - lenwork;
                            }
                            retArray[2] = pString.substring(lentask + lenwork, lentask + lenwork + lencost);
                        }
                    }
                }
            }
        }
        return retArray;
    }

    /**
     * Builds the status text for one person: name, current in or out state with the time of the
     * last booking, the active job entries, the function text, the day's Soll, Ist and balances,
     * and the remaining vacation. useHTML selects tags or newlines. The text starts with OK<1>#
     * and is converted like other app replies when useISO is set.
     */
    public String getStatusInformation(String persid, boolean useHTML) throws SQLException {
        Tools tool = new Tools();
        // The business day is taken from the ct row that covers the current time. Without one,
        // today's date is used.
        String date = this.getDBDateforCurrentTime(persid);
        if (date.isEmpty()) { // no day record yet
            date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        }
        String prevdate = tool.prevday(date);
        String nextdate = tool.nextday(date);
        String stime = "";
        String returnstring = "";
        String fctinfo = "";
        String project = "";
        String work = "";
        String cost = "";
        String accounts = "";
        String vacation = "";
        Connection conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();
        String sql = "select name from persstam where filenr=?";
        PreparedStatement persidQuery = conn.prepareStatement(sql);
        persidQuery.setString(1, persid);
        ResultSet rsIP = persidQuery.executeQuery();
        int noclockings = 0;
        String name = "";
        if (rsIP.next()) {
            name = rsIP.getString("name");
        }
        rsIP.close();
        persidQuery.close();
        // Reads the ct row of that business day. Without a row, only the name and the no-booking
        // label are shown.
        String sqlquery = "select datum, hard9, soll,ist,dsaldo,saldo, mc, hard11, hard12,hard15 from ct" + date.substring(0, 6)
                + " where datum=" + date + " AND ct" + date.substring(0, 6) + ".cardnr=?";
        persidQuery = conn.prepareStatement(sqlquery);
        persidQuery.setString(1, persid);
        rsIP = persidQuery.executeQuery();
        int daystart;
        int dayend;
        String boldStartSign = "";
        String boldEndSign = "";
        String nextLineSign = "\n";
        if (useHTML) {
            boldStartSign = "<b>";
            boldEndSign = "</b>";
            nextLineSign = "<BR>";
        }
        if (rsIP.next()) {
            daystart = Integer.parseInt(rsIP.getString("hard12"));
            dayend = Integer.parseInt(rsIP.getString("hard11"));
            String sNoClockings = rsIP.getString("hard15");
            if (sNoClockings.isEmpty()) {
                sNoClockings = "0";
            }
            noclockings = Integer.parseInt(sNoClockings);
            String norm = rsIP.getString("soll");
            String reg = rsIP.getString("ist");
            String dbal = rsIP.getString("dsaldo");
            String bal = rsIP.getString("saldo");
            // The four balances are formatted through convertToTime and each is labelled in bold
            // when HTML is used.
            accounts = accounts + boldStartSign + "Soll:" + boldEndSign + " " + tool.convertToTime(norm) + nextLineSign;
            accounts = accounts + boldStartSign + "Ist:" + boldEndSign + " " + tool.convertToTime(reg) + nextLineSign;
            accounts = accounts + boldStartSign + "T-Saldo:" + boldEndSign + " " + tool.convertToTime(dbal) + nextLineSign;
            accounts = accounts + boldStartSign + "Saldo:" + boldEndSign + " " + tool.convertToTime(bal) + nextLineSign;
            String fctcode = rsIP.getString("mc");
            rsIP.close();
            persidQuery.close();
            if (noclockings > 0) {
                // every placeholder in the booking query stands for the persid
                int persidParams = 1;
                // A day ending after 1440 runs past midnight, so bookings after midnight are read
                // from the next day too. This happens only when the next day is in the same
                // month's bk table; across a month boundary only the first day is read.
                if (dayend > 1440) {
                    sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                    sqlquery += " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                    if (date.substring(0, 6).contentEquals(nextdate.substring(0, 6))) {
                        sqlquery += " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = " + nextdate;
                        sqlquery += " and time <= " + Integer.toString(dayend - 1440);
                        persidParams = 2;
                    }
                    sqlquery += " order by date,time,sec";
                } else {
                    // A negative day start reads today after daystart plus the next day up to
                    // dayend minus 1440, using the next date's monthly table.
                    if (daystart < 0) {
                        sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                        sqlquery += " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                        sqlquery += " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = " + nextdate;
                        sqlquery += " and time <= " + Integer.toString(dayend - 1440) + " order by date,time,sec";
                        persidParams = 2;
                    } else {
                        sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                        sqlquery += " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                        sqlquery += " order by date,time,sec";
                    }
                }
                persidQuery = conn.prepareStatement(sqlquery);
                // Every placeholder is the persid, so each one up to the count set above is bound
                // to it.
                for (int i = 1; i <= persidParams; i++) {
                    persidQuery.setString(i, persid);
                }
                rsIP = persidQuery.executeQuery();
                // Rows are ordered by date, time and seconds, so the last booking's time and job
                // fields remain after the loop.
                while (rsIP.next()) {
                    stime = rsIP.getString("time");
                    cost = rsIP.getString("cost");
                    project = rsIP.getString("project");
                    work = rsIP.getString("work");
                }
                rsIP.close();
                persidQuery.close();
            }
            // An mc of -1 is shown like 0, meaning no function text.
            if (fctcode.equals("-1")) {
                fctcode = "0";
            }
            if (!fctcode.equals("0") && !fctcode.isEmpty()) {
                sqlquery = "select name, color from mcdef where code=" + fctcode;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {
                    fctinfo = rsIP.getString("name") + nextLineSign;
                }
                rsIP.close();
            }
            // Job fields hold record numbers; each non-zero one is replaced by its name with a
            // label, or by the raw number when no record matches.
            if (project == null || project.equals("0") || project.isEmpty()) {
                project = "";
            } else {
                sqlquery = "select name from projects where rec_num=" + project;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {
                    project = boldStartSign + "Projekt: " + boldEndSign + rsIP.getString("name") + nextLineSign;
                }
                rsIP.close();
            }
            if (work == null || work.equals("0") || work.isEmpty()) {
                work = "";
            } else {
                sqlquery = "select name from works where rec_num=" + work;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {
                    work = boldStartSign + "Arbeitsgang: " + boldEndSign + rsIP.getString("name") + nextLineSign;
                }
                rsIP.close();
            }
            if (cost == null || cost.equals("0") || cost.isEmpty()) {
                cost = "";
            } else {
                sqlquery = "select name from cost where rec_num=" + cost;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {
                    cost = boldStartSign + "Kostenstelle: " + boldEndSign + rsIP.getString("name") + nextLineSign;
                }
                rsIP.close();
            }
            // Remaining vacation is read for the year of the business day.
            sqlquery = "select r_left from vacation where persid=? and year=" + date.substring(0, 4);
            persidQuery = conn.prepareStatement(sqlquery);
            persidQuery.setString(1, persid);
            rsIP = persidQuery.executeQuery();
            if (rsIP.next()) {
                vacation = boldStartSign + "Resturlaub: " + boldEndSign + rsIP.getString("r_left") + nextLineSign;
            }
            rsIP.close();
            persidQuery.close();
        } else {
            rsIP.close();
            persidQuery.close();
        }
        conn.close();
        // Label texts come from RequestTools.getAppNames, keyed by ID strings.
        RequestTools reqtools = new RequestTools();
        reqtools.dataSource = DBHandler.datasource;
        HashMap<String, String> UILang = reqtools.getAppNames();
        String currentstatus = "";
        // With no bookings the ID000352 label is shown. Otherwise the last booking time is
        // followed by ID000445 for an even count and ID000444 for an odd count.
        if (noclockings == 0) {
            currentstatus = boldStartSign + UILang.get("ID000352") + boldEndSign;
            currentstatus += nextLineSign;
        } else {
            currentstatus = tool.convertToTime(stime);
            if ((noclockings % 2) == 0) {
                currentstatus += " " + boldStartSign + UILang.get("ID000445") + boldEndSign;
            } else {
                currentstatus += " " + boldStartSign + UILang.get("ID000444") + boldEndSign;
            }
            currentstatus += nextLineSign;
            String workstring = project + work + cost;
            if (!workstring.isEmpty()) {
                currentstatus += nextLineSign;
                currentstatus += workstring;
            }
        }
        // The HTML variant wraps the text in a font tag, and the plain variant uses the newline
        // separators.
        if (useHTML) {
            returnstring = "OK<1>#<HTML>"
                    + "<font face=\"Arial\" size=\"+2\">"
                    + "<b>" + name + "</b><BR><BR>"
                    + currentstatus + fctinfo + "<BR>"
                    + accounts + "<BR>" + vacation
                    + "</font>";
        } else {
            returnstring = "OK<1>#" + boldStartSign + name
                    + boldEndSign + nextLineSign + nextLineSign
                    + currentstatus + fctinfo + nextLineSign
                    + accounts + nextLineSign + vacation;
        }
        try {
            if (useISO) {
                returnstring = new String(returnstring.getBytes("UTF-8"), "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnstring;
    }

    /**
     * Uses the same today and yesterday window as getStatus to find the business day that covers
     * the current time. It returns that day's datum, or an empty string when no row matches. When
     * both days match, the last row read wins.
     */
    private String getDBDateforCurrentTime(String persid) throws SQLException {
        Connection conn;
        conn = DBHandler.datasource.getConnection();
        String sql = "";
        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);

        Date datetoday = new Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);
        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());

        String persids = persid;
        String dbdate = "";
        sql
                = "select datum from (select datum,cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6)
                + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (?"
                + ") union select datum,cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6)
                + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (?"
                + "))cttable";
        if (!sql.isEmpty()) {
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, persids);
            statement.setString(2, persids);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                dbdate = rs.getString("datum");
            }
            rs.close();
            conn.close();
        }
        return dbdate;
    }


    private static void ExportData(String file, String data) {
        Boolean usecsvlog = false;

        if (usecsvlog) {
            Boolean inclTimestamp = true;
            try {
                Connection conn;
                conn = DBHandler.datasource.getConnection();
                Statement statement = conn.createStatement();
                // Specify the file path and name
                String sql = "select buffer from generaloptions where id=\"EXPLOCCLOCKS\"";
                String fileName = "c:\\programdata\\examplevendor\\ncdatabase\\ilog.csv";
                ResultSet rs;
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    fileName = rs.getString("buffer");
                    String timeStamp = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
                    fileName = fileName.replace("<DATE>", timeStamp);
                    inclTimestamp = false;
                } else {
                    String timeStamp = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
                    fileName = "c:\\programdata\\examplevendor\\ncdatabase\\ilog" + timeStamp + ".csv";
                }
                rs.close();
                // Try-with-resources to automatically close the file writer
                try (FileWriter fileWriter = new FileWriter(fileName, true); PrintWriter printWriter = new PrintWriter(fileWriter)) {
                    LocalDateTime now = LocalDateTime.now();
                    // Format for human-readable timestamp
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    String timestamp = now.format(formatter);
                    data = timestamp + " " + data;
                    // Write the CSV row
                    printWriter.println(String.join(",", data));
                    System.out.println("CSV file written successfully. " + data);
                } catch (IOException e) {
                }
            } catch (SQLException ex) {
                Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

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
        // SQL and naming errors are only logged, so the client gets whatever response was already
        // written, or none.
        try {
            processRequest(request, response);
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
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
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet created for ExampleVendor - NDS Server 0.4";
    }

    /**
     * Runs main.exe through cmd /c with the parameter /STARTCALCULATION#start#end#persid and waits
     * for it to finish. Exit code 0 gives <FINISHED>. Any other code, and any I/O error or
     * interruption, gives <ERROR>.
     */
    public String startCalculation(String start, String end, Long persid) {
        String exitString = "<FINISHED>";
        try {
            // Inside the container the web application's real path is used; without a servlet
            // config, the current working directory is used instead.
            String cwd = getServletConfig() != null ? getServletContext().getRealPath(File.separator) : Path.of("").toAbsolutePath().toString();
            Boolean debug = false;
            if(!debug) {
                // The path is normalised to forward slashes and upper case, then cut before
                // /TOMCAT/. For example, a path ending in /tomcat/webapps/app/ keeps only the part
                // before /TOMCAT/. Without that segment, the fixed path below is used.
                cwd = cwd.replace("\\", "/");
                cwd = cwd.toUpperCase();
                int pos = cwd.indexOf("/TOMCAT/");
                if(pos >= 0) {
                    cwd = cwd.substring(0, pos);
                } else {
                    cwd = "C:\\Program Files (x86)\\ExampleVendor\\smart time 9.0";
                }
            } else {
                cwd = "C:\\Program Files (x86)\\ExampleVendor\\smart time 9.0";
            }

            String param="/STARTCALCULATION#<START>#<END>#<PERSID>";
            param = param.replace("<PERSID>", persid.toString());
            param = param.replace("<START>", start);
            param = param.replace("<END>", end);
            String batchFilePath = cwd + "\\main.exe";
            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", batchFilePath, param);

            Process process = processBuilder.start();
            // waitFor blocks the request thread until the calculation finishes. Since
            // processRequest is synchronized, other requests wait for the calculation too.
            int exitCode = process.waitFor();
            System.out.println("Batch file exited with code: " + exitCode);

            if(exitCode == 0) {
                exitString = "<FINISHED>";
            } else {
                exitString = "<ERROR>";
            }
            return exitString;

        } catch (IOException | InterruptedException e) {
            return "<ERROR>";
        }

    }
}
