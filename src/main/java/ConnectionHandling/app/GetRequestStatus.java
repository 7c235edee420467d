/*
 * Answers the requests filed by the person behind an app ID. The first tab field of the body is
 * resolved to a persid through iClock. Every requests row with that persid is then appended in
 * rec_num order as one <#>-separated entry ending in <CR>.
 */
package ConnectionHandling.app;

import ConnectionHandling.iclock.iClock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * The app's person's own requests: rec_num<#>type<#>code<#>fromdate<#>todate<#>status<CR> (0 open, 1 approved, 2 declined).
 */
public class GetRequestStatus {

    String manageRequest(String packageBody) {
        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection()) {
            // Only the first tab field is read, so later fields in the body are ignored.
            String persid = new iClock().getPersidByAppID(packageBody.split("\t")[0].trim(), false);
            PreparedStatement query = conn.prepareStatement(
                    "select rec_num, type, code, fromdate, todate, status from requests where persid=? order by rec_num");
            query.setString(1, persid);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                returnString += rs.getString("rec_num") + "<#>" + rs.getString("type") + "<#>" + rs.getString("code") + "<#>"
                        + rs.getString("fromdate") + "<#>" + rs.getString("todate") + "<#>" + rs.getString("status") + "<CR>";
            }
            rs.close();
            query.close();
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Database or lookup failures are logged, and the entries built up to that point are
        // returned.
        return returnString;
    }
}
