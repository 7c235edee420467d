/*
 * Stores a new request for the person behind an app ID. postRequest splits the tab-separated body,
 * resolves the caller's appid field to a persid through iClock, and inserts one requests row with
 * status 0, which the other request classes read as open. The appid field has to be set before the
 * call, and every failure ends in an OK<1># answer carrying a message text instead of an
 * exception.
 */
package ConnectionHandling.app;

import ConnectionHandling.iclock.iClock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Stores an open request of the app's person; body code\tfromdate\ttodate\tremark.
 */
public class CorrRequest {

    String appid = "";

    String postRequest(String packageBody, String type) throws IOException {
        // The limit -1 keeps trailing empty fields, so a body such as "X\tY\t" splits into three
        // parts and passes the check with an empty todate.
        String[] explode = packageBody.split("\t", -1);
        if (explode.length < 3) {
            return "OK<1>#Antrag unvollständig!";
        }
        try (Connection conn = DBHandler.datasource.getConnection()) {
            String persid = new iClock().getPersidByAppID(appid, false);
            if (persid.isEmpty()) {
                return "OK<1>#Unknown app ID!";
            }
            PreparedStatement insert = conn.prepareStatement(
                    "insert into requests (persid, type, code, fromdate, todate, remark, status) values (?, ?, ?, ?, ?, ?, 0)");
            insert.setString(1, persid);
            insert.setString(2, type);
            insert.setString(3, explode[0].trim());
            insert.setString(4, explode[1].trim());
            insert.setString(5, explode[2].trim());
            // The remark is optional; a body of exactly three fields stores an empty remark.
            insert.setString(6, explode.length > 3 ? explode[3].trim() : "");
            insert.executeUpdate();
            insert.close();
            return "OK";
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "OK<1>#Antrag konnte nicht gespeichert werden!";
    }
}
