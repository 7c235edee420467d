/*
 * Sends a delete-log command to the terminal named by the SN request parameter, delivering it
 * through the Ws18xx singleton. Alongside that it holds builders for fixed XML terminal requests
 * (finger data, user data, log deletion) and getCommand, which drains pending rows of the commandq
 * table into one batch and marks them executed; processRequest calls only the delete-log builder.
 * Each message is XML with CRLF line ends.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateClient extends HttpServlet
{
    /**
     * Set on every request; a servlet instance is shared across requests, so these hold whichever
     * request arrived last.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
 
    private Map<String, String[]> params;
    private String persid;
    private String terminalSN;
    boolean useISO=true;
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        cRequest = request;
        cResponse = response;
        Map<String, String[]> params = request.getParameterMap();
        // Without an SN parameter get returns null and the index throws NullPointerException out
        // of processRequest; no reply body is written on any path.
        String terminalSN = params.get("SN")[0];
        if (terminalSN!=null & !terminalSN.isEmpty())
        {
            // The result is discarded, so the call serves only whatever setup DBHandler performs
            // before the command is sent.
            DBHandler.getInstance();
            // getDeleteGlogCommand ignores its argument and always returns the same non-empty
            // text, so the empty check below matters only for builders such as getCommand, which
            // return an empty string when nothing is pending.
            String command = getDeleteGlogCommand(terminalSN);
           
            if (!command.isEmpty())
            {
                Ws18xx wss = Ws18xx.getInstance();
                wss.sendmsg(terminalSN, command, "", false);
            }
        }
    }

    /**
     * Builds a GetFingerData request for user 2, finger 0; the terminal argument does not affect
     * the result.
     */
    String getFingerDataCommand(String terminalsn) throws UnsupportedEncodingException
    {
        String command = "";
         command="<?xml version=\"1.0\"?>\r\n"
              + "<Message>\r\n"
              + "<Request>GetFingerData</Request>\r\n"
              + "	<UserID>2</UserID>\r\n"
              + "	<FingerNo>0</FingerNo>\r\n"
              + "	<FingerOnly>1</FingerOnly>\r\n"
              + "	</Message>\r\n";
            return command;  

    }
    
    String getUserDataCommand(String terminalsn) throws UnsupportedEncodingException
    {
        
        String text = "";
        String orgtext = "Sample, Alex";
        // Copies orgtext one character at a time, so text ends up equal to orgtext; it is then
        // sent as Base64 of its UTF-8 bytes.
        for (int i = 0; i < orgtext.length(); i++) {
            text += orgtext.substring(i, i + 1);
        }
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        String encodedName = DatatypeConverter.printBase64Binary(textBytes);

        String card="";
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        // putInt writes the value big-endian: 1234 becomes 00 00 04 D2.
        buffer.putInt(Integer.parseInt(card));
        byte[] bytes = buffer.array();
        
        // reverse the byte order of the card number
        int length = bytes.length;
        byte[] result = new byte[length];
        // length is always Integer.BYTES, 4, so this branch always runs; 00 00 04 D2 becomes D2 04
        // 00 00, the little-endian order.
        if (length!=0) {
            for (int i=0; i<length; i++)
            {
                result[i] = bytes[length-i-1];
            }
            bytes=result;
        }

    String encodedCard = DatatypeConverter.printBase64Binary(bytes);
    String command = "<?xml version=\"1.0\"?>\r\n"
                      + "<Message>\r\n"
                      + "<Request>SetUserData</Request>\r\n"
                      + "	<UserID>2</UserID>\r\n"
                      + "	<Type>Set</Type>\r\n"
                      + "	<Name>" + encodedName + "</Name>\r\n"
                      + "	<PWD>1234</PWD>\r\n"
                      + "	<Privilege>User</Privilege>\r\n"
                      + "	<Enabled>Yes</Enabled>\r\n"
                      + "	<AllowNoCertificate>Yes</AllowNoCertificate>\r\n"
                      + "	<Card>"+encodedCard+"</Card>\r\n"
                      + "</Message>\r\n";
    return command;        
    }

    
    /**
     * Builds a DeleteGlogWithPos request with EndPos 15; the argument is not used.
     */
    String getDeleteGlogCommand(String terminalsn) throws UnsupportedEncodingException
    {
    String command = "<?xml version=\"1.0\"?>\r\n"
                      + "<Message>\r\n"
                      + "<Request>DeleteGlogWithPos</Request>\r\n"
                      + "<EndPos>15</EndPos>\r\n"
                      + "</Message>\r\n";
    return command;        
    }
	
	
   /**
    * Collects pending commands (executed F) into one newline-separated batch, for one terminal or
    * for all when terminalsn is empty, then marks the collected rows executed T with a timestamp.
    */
   String getCommand(String terminalsn) 
    {
        String command="";
        // try-with-resources closes the connection on every path, including after an SQLException.
        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();
            String sql;
            String filterterminal="";
            if (!terminalsn.isEmpty())
            {
                filterterminal = " AND sn=? " ;
            }
            // COALESCE turns each null commandN column into an empty string so CONCAT can join the
            // 20 parts; jobid is cast to unsigned so ordering is numeric, putting 10 after 9.
            sql = "select rec_num, CONCAT(COALESCE(`command1`,''),COALESCE(`command2`,''),COALESCE(`command3`,''),"
                    +"COALESCE(`command4`,''),COALESCE(`command5`,''),COALESCE(`command6`,''),COALESCE(`command7`,''),"
                    +"COALESCE(`command8`,''),COALESCE(`command9`,''),COALESCE(`command10`,''),COALESCE(`command11`,''),"
                    +"COALESCE(`command12`,''),COALESCE(`command13`,''),COALESCE(`command14`,''),"
                    +"COALESCE(`command15`,''),COALESCE(`command16`,''),COALESCE(`command17`,''),"
                    +"COALESCE(`command18`,''),COALESCE(`command19`,''),COALESCE(`command20`,''))as command from commandq"
                    +" where executed=\"F\" "+filterterminal+" order by cast(jobid as unsigned)";
            PreparedStatement query = conn.prepareStatement(sql);
            // The placeholder exists only when the filter was added, so it is bound under the same
            // condition.
            if (!terminalsn.isEmpty())
            {
                query.setString(1, terminalsn);
            }
            ResultSet rs = query.executeQuery();
            String recnum = "";
            boolean quit=false;
            // collect pending commands until the batch exceeds 5000 characters
            while(quit==false) {
              if (rs.next()) {
                  if (!recnum.isEmpty())
                      recnum+=",";
                  // recnum collects the ids as a comma list such as 3,7,12 for the IN clause of
                  // the update.
                  recnum +=rs.getString("rec_num");
                  command=command.concat((rs.getString("command")==null?"":rs.getString("command")));
                  command=command.concat("\n");
                  // The check runs after appending, so the row that crosses the limit stays in the
                  // batch: 4900 characters plus a 300-character row gives 5201 and stops.
                  if (command.length()>5000)
                      quit=true;
                } else {
                  quit=true;
                }
                
            }
            
            
            rs.close();
            query.close();



            // Rows are marked only when something was collected; an empty batch leaves the table
            // unchanged.
            if (!command.isEmpty())
            {
                String timestamp = Tools.getTimeStamp();
                sql="update commandq set executed= \"T\",exec_ts=\"" + timestamp + "\" where rec_num in ("+recnum+")";
                statement.executeUpdate(sql);
            }
            statement.close();
        
        } catch (SQLException ex) {
            Logger.getLogger(UpdateClient.class.getName()).log(Level.SEVERE, null, ex);
            command = ""; // not set executed: sent with the next request
        }
        return command;
    }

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
