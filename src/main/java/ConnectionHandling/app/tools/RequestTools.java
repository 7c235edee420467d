package ConnectionHandling.app.tools;

import ConnectionHandling.app.DBHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class RequestTools {

    public DataSource dataSource = DBHandler.datasource;

    /**
     * The app's texts by id (table apptexts).
     */
    public HashMap<String, String> getAppNames() {
        HashMap<String, String> names = new HashMap<>();
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery("select id, text from apptexts");
            while (rs.next()) {
                names.put(rs.getString("id"), rs.getString("text"));
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(RequestTools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return names;
    }

    /**
     * The licence check of the request functions: the same rule by which the app's options say "reqsup".
     */
    public boolean requestsSupported() {
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery("select ll from lctmp");
            if (rs.next()) {
                String licence = rs.getString("ll");
                return licence != null && licence.length() > 27 && licence.charAt(8) == 'L' && licence.startsWith("Z;", 27);
            }
        } catch (SQLException ex) {
            Logger.getLogger(RequestTools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
