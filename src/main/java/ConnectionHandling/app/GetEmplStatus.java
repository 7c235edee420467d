/*
 * Builds the presence list: one name<#>status<CR> entry for each person whose name contains the
 * filter, with the status taken from today's row in the month's ct table. manageRequest checks the
 * app ID in the first tab field before it hands the optional second field to getStatusList.
 * WsServer calls getStatusList directly with an empty filter, which matches every name.
 */
package ConnectionHandling.app;

import ConnectionHandling.iclock.iClock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Presence list for the app: name<#>status<CR>, 1 = present (odd number of clockings today).
 */
public class GetEmplStatus {

    String manageRequest(String packageBody) {
        String[] explode = packageBody.split("\t");
        String filter = explode.length >= 2 ? explode[1].trim() : "";
        try {
            // An unknown app ID answers an empty string, the same answer a database failure gives.
            if (new iClock().getPersidByAppID(explode[0].trim(), false).isEmpty()) {
                return "";
            }
            return getStatusList(filter);
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    String getStatusList(String filter) throws SQLException {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The ct table is chosen per month from the first six digits of the yyyyMMdd date. The
        // left join keeps persons who have no row today.
        String sql = "select p.name, c.hard15 from persstam p left join ct" + today.substring(0, 6)
                + " c on c.cardnr = p.filenr and c.datum = ? where p.name like ? order by p.name";
        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection(); PreparedStatement query = conn.prepareStatement(sql)) {
            query.setString(1, today);
            query.setString(2, "%" + filter + "%");
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                // A missing row gives hard15 as SQL NULL, which getInt reads as 0, so such persons
                // show 0. A count of 3 gives 3 % 2 = 1 and shows the person as present.
                int status = rs.getInt("hard15") % 2 == 1 ? 1 : 0;
                returnString += rs.getString("name") + "<#>" + status + "<CR>";
            }
            rs.close();
        }
        return returnString;
    }
}
