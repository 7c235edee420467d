/*
 * Lists the open requests a manager has to decide. The app ID in the first tab field is resolved
 * to the manager's persid. Requests are joined to persstam so that only rows of persons whose
 * manager column holds that persid and whose status is still 0 come back, in rec_num order, for
 * ManageRequest to act on.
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
 * The open requests of the persons the app's person manages: rec_num<#>name<#>type<#>code<#>fromdate<#>todate<#>remark<CR>.
 */
public class GetRequestsToManage {

    String manageRequest(String packageBody) {
        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection()) {
            String manager = new iClock().getPersidByAppID(packageBody.split("\t")[0].trim(), false);
            // An unknown app ID gets an empty list rather than an error text.
            if (manager.isEmpty()) {
                return returnString;
            }
            PreparedStatement query = conn.prepareStatement("select r.rec_num, p.name, r.type, r.code, r.fromdate, r.todate, r.remark"
                    + " from requests r join persstam p on p.filenr = r.persid where p.manager=? and r.status=0 order by r.rec_num");
            query.setString(1, manager);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                returnString += rs.getString("rec_num") + "<#>" + rs.getString("name") + "<#>" + rs.getString("type") + "<#>"
                        + rs.getString("code") + "<#>" + rs.getString("fromdate") + "<#>" + rs.getString("todate") + "<#>"
                        + rs.getString("remark") + "<CR>";
            }
            rs.close();
            query.close();
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(GetRequestsToManage.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }
}
