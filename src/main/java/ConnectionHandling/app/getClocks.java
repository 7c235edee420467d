/*
 * Lists the clockings of the person behind the appid field between start and end, both given as
 * yyyyMMdd. The three fields must be set before manageRequest is called. It walks the months from
 * start's yyyyMM to end's, reads each month's bk table that exists, and appends
 * date<#>H:MM<#>mc<CR> entries, turning the stored minutes into hours with Tools.convertToTime.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * The clockings of the app's person from start to end (yyyyMMdd): date<#>H:MM<#>mc<CR>.
 */
public class getClocks {

    String appid = "";
    String start = "";
    String end = "";

    String manageRequest() {
        String returnString = "";
        Tools tools = new Tools();
        DateTimeFormatter monthFormat = DateTimeFormatter.ofPattern("yyyyMM");
        try (Connection conn = DBHandler.datasource.getConnection()) {
            String persid = new iClock().getPersidByAppID(appid, false);
            if (persid.isEmpty()) {
                return returnString;
            }
            // Both dates need at least six leading yyyyMM characters. A shorter or unparsable
            // value throws here and is not caught by this method.
            YearMonth last = YearMonth.parse(end.substring(0, 6), monthFormat);
            // The month bound is inclusive: a range from one month's first day to the next month's
            // last day reads two tables. A start after the end reads none and answers empty.
            for (YearMonth month = YearMonth.parse(start.substring(0, 6), monthFormat); !month.isAfter(last); month = month.plusMonths(1)) {
                String dbtable = "bk" + month.format(monthFormat);
                // Months without a bk table are skipped instead of failing the whole range.
                if (!conn.getMetaData().getTables(null, null, dbtable, null).next()) {
                    continue;
                }
                PreparedStatement query = conn.prepareStatement("select date, time, mc from " + dbtable
                        + " where persid=? and date>=? and date<=? order by date, time, sec");
                query.setString(1, persid);
                query.setString(2, start);
                query.setString(3, end);
                ResultSet rs = query.executeQuery();
                while (rs.next()) {
                    // A stored time of 420 becomes 7:00, and 1000 becomes 16:40.
                    returnString += rs.getString("date") + "<#>" + tools.convertToTime(rs.getString("time")) + "<#>" + rs.getString("mc") + "<CR>";
                }
                rs.close();
                query.close();
            }
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }
}
