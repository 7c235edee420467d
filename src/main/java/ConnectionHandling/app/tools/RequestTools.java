/*
 * Reads the app's texts from apptexts into a map keyed by id.
 */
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

    /**
     * The value is copied from DBHandler.datasource when the object is built, so a datasource
     * assigned afterwards is not seen by this instance.
     */
    public DataSource dataSource = DBHandler.datasource;

    /**
     * The app's texts by id (table apptexts).
     */
    public HashMap<String, String> getAppNames() {
        HashMap<String, String> names = new HashMap<>();
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery("select id, text from apptexts");
            while (rs.next()) {
                // If an id appears twice, the map keeps the text of the row read last.
                names.put(rs.getString("id"), rs.getString("text"));
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(RequestTools.class.getName()).log(Level.SEVERE, null, ex);
        }
        // On failure the map holds the rows read before it, possibly none.
        return names;
    }
}
