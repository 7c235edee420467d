/*
 * Small helpers shared by the app classes: timestamps for the database, conversion between clock
 * times and minutes after midnight, yyyyMMdd day steps, and the termdef records of the terminals.
 * For valid input the two time conversions are inverse: parseTime turns "5:40" into 340, and
 * convertToTime turns 340 back into "5:40".
 */
package ConnectionHandling.app.tools;

import ConnectionHandling.app.DBHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Tools {

    /**
     * Current time as the database takes it ("yyyy-MM-dd HH:mm:ss").
     */
    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * "HH:mm" to minutes after midnight.
     */
    public int parseTime(String time) throws IclockException {
        try {
            // Any parse problem ends in the catch and becomes an IclockException. That includes a
            // null value and a value without a colon, where reading parts[1] throws.
            String[] parts = time.trim().split(":");
            int minutes = Integer.parseInt(parts[1]);
            // The minutes must be 0 to 59 and exactly one colon must be present. So "7:60" and
            // "7:05:00" are refused, while "7:05" gives 7 * 60 + 5 = 425.
            if (parts.length == 2 && minutes >= 0 && minutes < 60) {
                return Integer.parseInt(parts[0]) * 60 + minutes;
            }
        } catch (RuntimeException ex) {
        }
        throw new IclockException("Invalid time value received: " + time);
    }

    /**
     * Minutes to "H:MM", negative values with a leading minus.
     */
    public String convertToTime(String minutes) {
        // A non-numeric string throws NumberFormatException to the caller.
        int value = Integer.parseInt(minutes.trim());
        // Sign and magnitude are handled separately, so -95 gives "-1:35" rather than a negative
        // minutes part, and 340 gives "5:40".
        return String.format("%s%d:%02d", value < 0 ? "-" : "", Math.abs(value) / 60, Math.abs(value) % 60);
    }

    public String prevday(String date) {
        // LocalDate handles month and year boundaries, so the day before the first of a month is
        // the last day of the previous month.
        return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public String nextday(String date) {
        return LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Adds a terminal that reported for the first time; it is found by termnr and by sn.
     */
    public void CreateNewTerminalRecord(String sn, String type) {
        try (Connection conn = DBHandler.datasource.getConnection();
                PreparedStatement insert = conn.prepareStatement("insert into termdef (termnr, sn, type, l_access) values (?, ?, ?, ?)")) {
            // The serial number fills termnr as well, so a newly registered terminal's termnr
            // equals its sn.
            insert.setString(1, sn);
            insert.setString(2, sn);
            insert.setString(3, type);
            // l_access records the moment of registration in the getTimeStamp format.
            insert.setString(4, getTimeStamp());
            insert.executeUpdate();
        } catch (SQLException ex) {
            // A failed insert is only logged, and the caller is not told.
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Serial numbers of the terminals of one type.
     */
    public List<String> GetTerminalSNs(String type) {
        List<String> sns = new ArrayList<>();
        try (Connection conn = DBHandler.datasource.getConnection();
                PreparedStatement query = conn.prepareStatement("select sn from termdef where type=? order by sn")) {
            query.setString(1, type);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                sns.add(rs.getString("sn"));
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return sns;
    }
}
