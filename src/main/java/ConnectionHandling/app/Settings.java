/*
 * Handles device settings requests: each recognised request parameter triggers one action, and the
 * HTML reply reports what was done. All parameter values are read first. A serial number is then
 * stored if one was given, and the flags are acted on in a fixed order: print the stored serial
 * number, restart a service, apply Wi-Fi settings, apply LAN settings, set brightness. The network
 * actions take their values from cf_networksettings rows through the Get* helpers, which turn them
 * into netsh command lines that processRequest hands to Runtime.exec. Because the serial number is
 * written before it is read, a request with both sn and getsn=1 can print the value just written.
 */
package ConnectionHandling.app;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no fields, so each request works only on locals and the database.
 */
public class Settings extends HttpServlet
{
 
    /**
     * The page is written inside try-with-resources, so the writer is closed on every exit; an
     * exception thrown by Runtime.exec leaves the block before the closing body and html tags are
     * written.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println("<!DOCTYPE html>");
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Servlet Settings</title>");
            out.println("</head>");
            out.println("<body>");
            boolean unknowparameter = true;
			
            // getParameterMap holds both query-string and form parameters; only the first value of
            // each name is used.
            Map<String,String[]> params = request.getParameterMap();
            String brightness="";
            String wifi="";
            String lan="";
            String restartNCService="";
            String getsn="";
            String sn="";
            try {
                // A missing parameter makes get return null, and indexing it throws; the empty
                // catch then keeps the default empty string, which matches none of the checks
                // below.
                brightness=params.get("brightness")[0];
            }
            catch (Exception e){}
            try {
                getsn=params.get("getsn")[0];
			}
            catch (Exception e){}
            try {
                restartNCService=params.get("restartNCS")[0];
			}
            catch (Exception e){}
            try {
                wifi=params.get("wifi")[0];
			}
            catch (Exception e){}
            try {
                lan=params.get("lan")[0];
			}
            catch (Exception e){}
            try {
                // SetSerialnumber runs only when sn is present, because the lookup throws first
                // otherwise; it handles its own SQL errors, so the heading is printed whether or
                // not a row changed.
                sn=params.get("sn")[0];
                SetSerialnumber(sn);
                out.println("<h1>Set serial number </h1>");
			}
            catch (Exception e){}
			unknowparameter = true;
            // Flags are compared with equals("1"), so only the exact text 1 enables an action; the
            // empty default never does.
            if (getsn.equals("1"))
                {
                    out.println(GetSN());
                    unknowparameter = false;
                }				
            if (restartNCService.equals("1"))
                {
                    String restartCommand = "ncservman -b 1";
                    // exec starts the process and returns at once; the reply neither waits for it
                    // nor reports its result, hence the pointer to the log.
                    Runtime.getRuntime().exec(restartCommand); 
                    out.println("<h1>Command executed. Please check log!</h1>");
                    unknowparameter = false;
                }				
            if (wifi.equals("1"))
                {
                    // Both command lines are built before either runs; each helper returns an
                    // empty string when its rows are missing or the database fails, and
                    // Runtime.exec rejects an empty command with IllegalArgumentException.
                    String wifiparameter = GetWifiParameter();
                    String wifidns = GetWifiDNS();
                    // The address and DNS commands are started one after the other without
                    // waiting, so they can run at the same time.
                    Runtime.getRuntime().exec(wifiparameter); 
                    Runtime.getRuntime().exec(wifidns); 
                    out.println("<h1>Set Wifi</h1>");
                    unknowparameter = false;
                }				
            if (lan.equals("1"))
                {
                    String lanparameter = GetLanParameter();
                    String landns = GetLanDNS();
                    // Unlike the Wi-Fi branch, the LAN branch writes the address command line
                    // itself into the page instead of a heading.
                    out.println(lanparameter);
                    Runtime.getRuntime().exec(lanparameter); 
                    Runtime.getRuntime().exec(landns); 
                    unknowparameter = false;
                }				
            // Only 1 and 0 are handled: 1 maps to brightness 100 and 0 to 0; the empty default and
            // any other text fall through with no action.
            switch (brightness)
            {
                case "1":
                setBrightness(100);
                out.println("<h1>Set Brightness (100) </h1>");
                unknowparameter = false;
                break;
                case "0":
                setBrightness(0);
                out.println("<h1>Set Brightness (0) </h1>");
                unknowparameter = false;
                break;
            }
            out.println("</body>");
            out.println("</html>");
        }
    }

    /**
     * Sets display brightness through WMI by running a four-statement PowerShell script; the value
     * is written into the script with %d, and processRequest passes only 0 or 100.
     */
    private static void setBrightness(int brightness) throws IOException
    {
    // Statements are joined with semicolons so the whole script fits on one command line; with 100
    // the first statement reads $brightness = 100;.
    String s = String.format( "$brightness = %d;", brightness) + 
        "$delay = 0;" +
        "$myMonitor = Get-WmiObject -Namespace root\\WMI -Class WmiMonitorBrightnessMethods;" +
        "$myMonitor.WmiSetBrightness($delay, $brightness)";

    // Runtime.exec(String) splits this text on whitespace, so powershell.exe receives the script
    // as several arguments.
    String command = "powershell.exe  " + s;

    Process powerShellProcess = Runtime.getRuntime().exec(command);
    // Closing the child's standard input tells it no input will come, so it is not left waiting on
    // the pipe.
    powerShellProcess.getOutputStream().close();

    String line;
    BufferedReader stderr = new BufferedReader(new InputStreamReader(powerShellProcess.
                                         getErrorStream()));
    // Reading to end of stream blocks until PowerShell closes its error stream, normally when it
    // exits, so the method returns after the script ends; the header is printed only if at least
    // one error line arrives, and standard output is never read.
    if ((line = stderr.readLine()) != null) {
        System.err.println("Standard Error:");
        do {
        System.err.println(line);
         } while ((line = stderr.readLine()) != null);
       }
     
     stderr.close();

      
    }
    /**
     * Writes sn into the value column of the cf_settings row named serialnumber; if no such row
     * exists the update matches zero rows and nothing is stored.
     */
    void SetSerialnumber(String sn)
    {
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            String sql;
            sql = "update cf_settings set `value` = ? where name='serialnumber'";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, sn);
            statement.executeUpdate();
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            // SQL errors are logged and swallowed, so callers cannot tell whether the write
            // happened.
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Builds a netsh address command for the Wi-Fi interface from cf_networksettings, with one
     * query per setting on a single Statement; it returns an empty string if the WifiName or
     * WifiDHCP row is missing or an SQLException occurs.
     */
    String GetWifiParameter()
    {
        String returnstring = "";
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql;
            sql = "select `value` from cf_networksettings where name='WifiName'";
            ResultSet rs = statement.executeQuery(sql);
           
            // Every later query reuses the same Statement, which is why each ResultSet is closed
            // before the next executeQuery.
            if (rs.next()) {
                String WifiName = rs.getString("value");
                rs.close();
                sql = "select `value` from cf_networksettings where name='WifiDHCP'";
                rs = statement.executeQuery(sql);
                if (rs.next())
                {
                    String WifiDHCP = rs.getString("value");
                    // contains("1") treats any value holding a 1, such as 1 or 10, as DHCP
                    // enabled.
                    if (WifiDHCP.contains("1"))
                    {
                        rs.close();
                        // DHCP needs only the interface name: for Wi-Fi this yields netsh
                        // interface ip set address "Wi-Fi" dhcp.
                        returnstring = "netsh interface ip set address \""+WifiName+"\" dhcp";
                    }
                    else
                    {
                        rs.close();
                        String WifiIP="";
                        String WifiSubnet="";
                        String WifiGateway="";
                        sql = "select `value` from cf_networksettings where name='WifiIP'";
                        rs = statement.executeQuery(sql);
                        // A missing IP, mask or gateway row leaves its value empty, which shows up
                        // as a blank field in the command.
                        if (rs.next()){
                         WifiIP = rs.getString("value");
                        }
                        rs.close();
                        sql = "select `value` from cf_networksettings where name='WifiSubnetMask'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()){
                         WifiSubnet = rs.getString("value");
                        }
                        rs.close();
                        sql = "select `value` from cf_networksettings where name='WifiGateway'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()){
                         WifiGateway = rs.getString("value");
                        }
                        rs.close();
                        returnstring = "netsh interface ip set address name=\""+WifiName+"\" static "+WifiIP+" "+WifiSubnet+" "+WifiGateway;
                    }
                }
            }
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }

        return returnstring;
    }
    /**
     * Same lookups as GetWifiParameter but builds the DNS command; in static mode a command is
     * produced only when a WifiDNS row exists, otherwise the result is an empty string.
     */
    String GetWifiDNS()
    {
        String returnstring = "";
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql;
            sql = "select `value` from cf_networksettings where name='WifiName'";
            ResultSet rs = statement.executeQuery(sql);
           
            if (rs.next()) {
                String WifiName = rs.getString("value");
                rs.close();
                sql = "select `value` from cf_networksettings where name='WifiDHCP'";
                rs = statement.executeQuery(sql);
                if (rs.next())
                {
                    String WifiDHCP = rs.getString("value");
                    if (WifiDHCP.contains("1"))
                    {
                        rs.close();
                        returnstring = "netsh interface ip set dns \""+WifiName+"\" dhcp";
                    }
                    else
                    {
                        rs.close();
                        String WifiDNS="";
                        sql = "select `value` from cf_networksettings where name='WifiDNS'";
                        rs = statement.executeQuery(sql);
                        if (rs.next())
                        {
                            WifiDNS = rs.getString("value");
                            returnstring = "netsh interface ip set dns \""+WifiName+"\" static "+WifiDNS;
                        }
                        rs.close();

                    }
                }
            }
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnstring;
    }

    /**
     * LAN counterpart of GetWifiParameter, reading the Eth* rows and producing the same two
     * command forms.
     */
    String GetLanParameter()
    {   
        String returnstring = "";
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql;
            sql = "select `value` from cf_networksettings where name='EthName'";
            ResultSet rs = statement.executeQuery(sql);
           
            if (rs.next()) {
                String EthName = rs.getString("value");
                rs.close();
                sql = "select `value` from cf_networksettings where name='EthDHCP'";
                rs = statement.executeQuery(sql);
                if (rs.next())
                {
                    String EthDHCP = rs.getString("value");
                    if (EthDHCP.contains("1"))
                    {
                        // EthName is queried again here; that row only decides whether the dhcp
                        // command is set, while the name from the first query is the one used.
                        sql = "select `value` from cf_networksettings where name='EthName'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()) {
                            returnstring = "netsh interface ip set address \""+EthName+"\" dhcp";
                            }
                        rs.close();   
                    }
                    else
                    {
                        rs.close();
                        String EthIP="";
                        String EthSubnet="";
                        String EthGateway="";
                        sql = "select `value` from cf_networksettings where name='EthIP'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()){
                         EthIP = rs.getString("value");
                        }
                        rs.close();
                        sql = "select `value` from cf_networksettings where name='EthSubnetMask'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()){
                         EthSubnet = rs.getString("value");
                        }
                        rs.close();
                        sql = "select `value` from cf_networksettings where name='EthGateway'";
                        rs = statement.executeQuery(sql);
                        if (rs.next()){
                         EthGateway = rs.getString("value");
                        }
                        rs.close();
                        returnstring = "netsh interface ip set address name=\""+EthName+"\" static "+EthIP+" "+EthSubnet+" "+EthGateway;
                    }
                }
            }
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }

        return returnstring;
    }
    
    /**
     * LAN counterpart of GetWifiDNS using the EthName, EthDHCP and EthDNS rows; it returns an
     * empty string when a needed row is missing or on SQL errors.
     */
    String GetLanDNS()
    {
        String returnstring = "";
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql;
            sql = "select `value` from cf_networksettings where name='EthName'";
            ResultSet rs = statement.executeQuery(sql);
           
            if (rs.next()) {
                String EthName = rs.getString("value");
                rs.close();
                sql = "select `value` from cf_networksettings where name='EthDHCP'";
                rs = statement.executeQuery(sql);
                if (rs.next())
                {
                    String EthDHCP = rs.getString("value");
                    if (EthDHCP.contains("1"))
                    {
                        rs.close();
                        returnstring = "netsh interface ip set dns \""+EthName+"\" dhcp";
                    }
                    else
                    {
                        rs.close();
                        String EthDNS="";
                        sql = "select `value` from cf_networksettings where name='EthDNS'";
                        rs = statement.executeQuery(sql);
                        if (rs.next())
                        {
                            EthDNS = rs.getString("value");
                            returnstring = "netsh interface ip set dns \""+EthName+"\" static "+EthDNS;
                        }
                        rs.close();

                    }
                }
            }
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnstring;
    }

 
    /**
     * Returns the stored serial number, an empty string when the row is absent, or a fixed failure
     * text when the database throws; processRequest prints whichever comes back as page content.
     */
    String GetSN()
    {
        Connection conn;
        try {
            conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql;
            sql = "select `value` from cf_settings where name='serialnumber'";
            ResultSet rs = statement.executeQuery(sql);
            String returnstring = "";
            if (rs.next()) {
                returnstring = rs.getString("value");
                rs.close();
            }
            statement.close();
            conn.close();
        return returnstring;
       } catch (SQLException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        return "database connector failure!!!";
        }
    }

    /**
     * GET and POST are handled identically, so the same parameters work in a query string or a
     * form body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo()
    {
        return "Short description";
    }
}
