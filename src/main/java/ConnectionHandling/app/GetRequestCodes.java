/*
 * Lists every row of requestcodes, ordered by code, as code<#>name<CR> entries joined into one
 * string.
 */
package ConnectionHandling.app;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The request codes the app offers: code<#>name<CR>.
 */
public class GetRequestCodes {

    String manageRequest() throws IOException {
        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery("select code, name from requestcodes order by code");
            while (rs.next()) {
                returnString += rs.getString("code") + "<#>" + rs.getString("name") + "<CR>";
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }
}
