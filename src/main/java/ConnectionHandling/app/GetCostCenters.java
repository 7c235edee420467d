/*
 * Returns a list of cost centers to a caller, either over HTTP or, through manageRequest, for the
 * proxy link. The request body names the caller and an optional name filter. getData first checks
 * a licence row, then resolves the caller to a person id, and if allowed lists matching rows as
 * "code<#>name<CR>". All per-request state lives in instance fields, which processRequest and
 * manageRequest set and the helper methods read in order.
 */
package ConnectionHandling.app;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetCostCenters extends HttpServlet {

    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    private String persid;
    private String appid;

    private String filter = "";
    String table = "cost";
    String condition = "";

    boolean useISO = true;

  
    /**
     * Synchronized because the request, response, appid, filter and persid sit in fields that a
     * concurrent request on the same servlet would overwrite.
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        cRequest = request;
        cResponse = response;

        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {

            // getBody ends every line with CRLF; trim removes the trailing one so it does not end
            // up in the app id or filter.
            String packageBody = getBody().trim();

            String returnString = manageRequest(packageBody);

            // An empty result writes nothing, which leaves the response body empty.
            if (!returnString.isEmpty()) {

                out.println(returnString);

            }
        }
    }

    String manageRequest(String packageBody) {
        String returnString = "";
        appid = packageBody;
        // Reset because the instance is reused; without it, a previous call's filter would narrow
        // this query.
        filter = "";
        String[] explode;
        // The body is "<appid>" or "<appid>\t<filter>". For example, "A7\tsup" gives appid "A7"
        // and filter "sup"; anything after a second tab is ignored.
        explode = appid.split("\t");

        if (explode.length >= 2) { // Filter Value?
            appid = explode[0];
            filter = explode[1];
        } else if (explode.length >= 1) {
            appid = explode[0];
        }


        // Database and I/O errors are logged and give an empty result.
        try {
            returnString = getData();
        } catch (IOException ex) {
            Logger.getLogger(GetCostCenters.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(GetCostCenters.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }

    private String getBody() {
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;
        try {
            bR = cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB = sB.append(line);
                sB = sB.append("\r\n");
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }

        return sB.toString();
    }

    private String getData() throws IOException, SQLException {
        String returnString = "";

        // Check if software supports the function
        
        boolean fctsupported = false;
        // The function is allowed only if the stored licence text is longer than 27 characters,
        // has "L" at index 8, and has one of two accepted two-character codes at indices 27 and
        // 28. Any other value, or a missing row, gives "<not support function>".
        try {
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();

            String sql;
            sql = "select ll from lctmp";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                String licence = rs.getString("ll");
                if (licence.length() > 27) {
                    String version = licence.substring(8, 9);
                    if (version.equals("L")) {
                        version = licence.substring(27, 29);
                        if (version.equals("Z;") || version.equals("V;")) {
                            fctsupported = true;
                        }
                    }
                }

            }
            rs.close();
            conn.close();

        } catch (Exception e) {
            // Any error during the check returns the exception message as the reply text itself.
            return e.getMessage();
        }

        if (fctsupported) {
            // get persid by appid
            getPersidByAppID();

            // A caller id starting with "<SN>" skips the person check. Otherwise the app id must
            // map to a person whose atm flag is non-zero.
            if (appid.startsWith("<SN>") | !persid.isEmpty()) {
                returnString = getCostCenters();
            }

        } else {
            returnString = "<not support function>";
        }

        return returnString;
    }

    private void getPersidByAppID() throws SQLException {

        try (Connection conn = DBHandler.datasource.getConnection()) {
        PreparedStatement statement = conn.prepareStatement("select filenr,atm from persstam where appid=?");

        persid = "";
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            String mobile = rs.getString("atm");
            // atm is parsed as an integer; 0 means app use is not allowed, so persid stays empty
            // and getData lists nothing.
            int isMobile = Integer.parseInt(mobile);

            if (isMobile == 0) {
                persid = "";
            } else {
                // App allowed?
                persid = rs.getString("filenr");
            }
        }
        rs.close();
        }
    }

    private String getCostCenters() throws SQLException {

        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection()) {

        persid = "";
        String sql;

        // With the default empty condition and filter "sup", the query is "select name, code from
        // cost where name like ? AND name is not null order by name", bound to "%sup%". Without a
        // filter the placeholder is left out, so no parameter is set.
        sql = "select name, code from " + table + " where " + condition + (filter.isEmpty() ? "" : "name like ? AND ") + "name is not null order by name";
        PreparedStatement statement = conn.prepareStatement(sql);
        if (!filter.isEmpty()) {
            statement.setString(1, "%" + filter + "%");
        }
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            try {
                String code = rs.getString("code");
                if (code == null) {
                    code = "";
                }
                // useISO re-reads the UTF-8 bytes as ISO-8859-1, which turns each non-ASCII
                // character into several: "é" (bytes C3 A9) becomes "Ã©".
                if (useISO) {
                    code = new String(code.getBytes("UTF-8"), "ISO-8859-1");
                }
                String name = rs.getString("name");
                if (useISO) {
                    name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
                }
                if (name == null) {
                    name = "";
                }
                // Each row adds "code<#>name<CR>", so code "100" and name "Sales" give
                // "100<#>Sales<CR>"; no rows give an empty string.
                returnString += code + "<#>" + name + "<CR>";
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(GetCostCenters.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        rs.close();
        }

        return returnString;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled the same way, and both read the request body.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
