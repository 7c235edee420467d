/*
 * Records a manager's decision on one request. manageBody validates the decision field, resolves
 * the app ID to the manager's persid and sets the request's status in a single update. The
 * update's join to persstam limits it to requests of persons this manager manages.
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
 * A manager's decision on a request; body appid\trec_num\tdecision (1 approved, 2 declined).
 */
public class ManageRequest {

    String manageBody(String packageBody) throws IOException {
        String[] explode = packageBody.split("\t");
        // matches needs the whole trimmed field to be 1 or 2, so "12" or "0" is refused before the
        // database is touched.
        if (explode.length < 3 || !explode[2].trim().matches("[12]")) {
            return "OK<1>#Ungültige Entscheidung!";
        }
        try (Connection conn = DBHandler.datasource.getConnection()) {
            String manager = new iClock().getPersidByAppID(explode[0].trim(), false);
            if (manager.isEmpty()) {
                return "OK<1>#Unknown app ID!";
            }
            PreparedStatement update = conn.prepareStatement("update requests r join persstam p on p.filenr = r.persid"
                    + " set r.status=? where r.rec_num=? and p.manager=?");
            update.setString(1, explode[2].trim());
            update.setString(2, explode[1].trim());
            update.setString(3, manager);
            int rows = update.executeUpdate();
            update.close();
            // Zero updated rows covers both an unknown rec_num and a request of someone this
            // manager does not manage, and both get the same refusal.
            return rows > 0 ? "OK" : "OK<1>#Keine Berechtigung für diesen Antrag!";
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "OK<1>#Entscheidung konnte nicht gespeichert werden!";
    }
}
