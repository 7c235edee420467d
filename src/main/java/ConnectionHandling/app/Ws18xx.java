package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;
import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@ServerEndpoint("/ws18xx")
public class Ws18xx {

    
    public static Map<String, Session> sessions = new ConcurrentHashMap<>();
    Session session;
    String terminalsn = "";
    Boolean connected = false;
    String timezone = "*";
    private static Ws18xx INSTANCE = null;

    private static iClock iclockCall = new iClock();

    String orgdate = "";
 
    private String responseReceived = "";
    private Boolean communicationInProcess = false;
    private int delayTimeBetweenCommands = 5;   
    int nMinute = 0;
    String termcode = "999";
    int defaultmc = 0;
    String mcassign = "";

    String assigntable [];

    public static Ws18xx getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Ws18xx();
        }
        return INSTANCE;
    }
    
    @OnOpen
    public void open(Session session) throws SQLException, ClassNotFoundException, InstantiationException, IOException{
        this.session = session;
        session.setMaxTextMessageBufferSize(40000);
        connected = true;
        assigntable = new String[10];
        for (int i = 0 ; i < 10 ;i++){
            assigntable[i] = "";
        }
        new Thread() {
            @Override
            public void run() {
                while (connected){
                for (int count = 0; count <delayTimeBetweenCommands; count++){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                UpdateTerminalConnectionTimestamp(terminalsn);
                if (communicationInProcess == false){                                                        
                    String command = getCommand(terminalsn);
                    if (!command.isEmpty()){
                        String commandnumber = "";
                        try {
                            String[] splitcommand = command.split(":");
                            commandnumber = splitcommand[1];
                            String commandstring = splitcommand[2];
                            for (int i = 3 ; i < splitcommand.length;i++){
                                commandstring += ":" + splitcommand[i];
                            }
                            Boolean waitforresponse = false;
                            if (commandstring.contains("DATA UPDATE")){
                                waitforresponse = true;
                            }
                            sendmsg("", ManageCommand(commandstring),commandnumber, waitforresponse); // send command to terminal
                        } catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (RuntimeException ex) {
                            // a command that can't be made into a message is set executed, so that the ones after it are sent
                            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, command, ex);
                            try {
                                UpdateCommandSentStatus(commandnumber);
                            } catch (SQLException e) {
                                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, e);
                            }
                        }
                    }
                    else{
                        delayTimeBetweenCommands = 30;
                    }
                }  
                }
            }       
        }.start();
     }

    @OnClose
    public void close(Session session){
        sessions.remove(terminalsn, session);
	connected = false;
    }

    @OnError
    public void onError(Session sess, Throwable e ) {
        Throwable cause = e.getCause();
        if (cause != null){
            System.out.println("Error-info: cause->" + cause);
        }
        try {
            connected = false;
            sessions.remove(terminalsn, sess);
            sess.close();
        } catch (IOException ex) {
        System.out.println("Handling eof, A cascading IOException was caught: " +  ex.getMessage());
            ex.printStackTrace();
        }
        finally {
        System.out.println("Session error handled. (likely unexpected EOF) resulting in closing User Session.");
        }
    }
    @OnMessage
    public String onMessage(String message, Session session) throws IOException, IclockException, InstantiationException {
       return handleXML(message, session); // handle the received messages
    }

    public String handleXML(String message, Session session){
       String retmsg = "";
       DBHandler.getInstance();
       if (message.contains("xml")){
            String sn = ""; 
            String terminaltype = ""; String terminalID = ""; String productname = ""; String cloudID = ""; String token = ""; String transID = "";
            String userID = ""; String attStatus = ""; String datetime = ""; String username = ""; String privilege = ""; String cardNo = ""; String userPW = "";
            String fingerTemplate = ""; String faceTemplate = ""; String result = "";       
            String response = ""; String request = ""; String event = "";

            String deviceUID = ""; String type = "";  String fingerNo = ""; String duress = ""; String fingerData = "";
            String action = ""; String logID = ""; String apStat = ""; String jobCode = ""; String photo = ""; String devTime = ""; String adminID = ""; String stat = ""; String utcTimezoneMinutes = "";

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(message));
                Document document = builder.parse(is);
                String tagname = "";
                tagname = document.getDocumentElement().getTagName();
                NodeList nList = document.getElementsByTagName(tagname);
                Node n = null;
                for (int i = 0; i < nList.getLength(); i++) {
                    n = nList.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE){      
                        NodeList n1 = n.getChildNodes();
                        for (int k = 0; k < n1.getLength(); k++){
                            Node n2 = n1.item(k);
                            if(!n2.hasChildNodes() && n2.getNodeType() == Node.TEXT_NODE){
                                //ignore this node
                            }
                            else{
                                // take the value of this node into account
                                String tag = n2.getNodeName();
                                String value = n2.getTextContent();
                                switch (tag){
                                    case "Request":
                                    request = value;
                                    break;

                                    case "Response":
                                    response = value;
                                    break;

                                    case "Event":
                                    event = value;
                                    break;

                                    case "TerminalType":
                                    terminaltype = value;
                                    break;
                                
                                    case "DeviceSerialNo":
                                    sn = value;
                                    break;

                                    case "ProductName":
                                    productname = value;
                                    break;

                                    case "TerminalID":
                                    terminalID = value;
                                    break;

                                    case "CloudId":
                                    cloudID = value;
                                    break;    
                                                                    
                                    case "Token":
                                    token = value;
                                    break;

                                    case "TransID":
                                    transID = value;
                                    break;

                                    case "UserID":
                                    userID = value;
                                    break;

                                    case "AttendStat":
                                    attStatus = value;
                                    break;

                                    case "Time":
                                    datetime = value;
                                    break;

                                    case "Name":
                                    username = value;
                                    break;

                                    case "Privilege":
                                    privilege = value;
                                    break;

                                    case "Card":
                                    cardNo = value;
                                    break;

                                    case "PWD":
                                    userPW = value;
                                    break;

                                    case "Fingers":
                                    fingerTemplate = value;
                                    break;

                                    case "FaceEnrolled":
                                    faceTemplate = value;
                                    break;


                                    case "Result":
                                        result = value;
                                        responseReceived = value;
                                    break;

                                    case "DeviceUID":
                                    deviceUID = value;
                                    break;

                                    case "Type":
                                    type = value;
                                    break;

                                    case "FingerNo":
                                    fingerNo = value;
                                    break;

                                    case "FingerData":
                                    fingerData = value;
                                    break;

                                    case "Duress":
                                    duress = value;
                                    break;

                                    case "Action":
                                    action = value;
                                    break;

                                    case "LogID":
                                    logID = value;
                                    break;

                                    case "APStat":
                                    apStat = value;
                                    break;

                                    case "JobCode":
                                    jobCode = value;
                                    break;

                                    case "Photo":
                                    photo = value;
                                    break;

                                    case "DevTime":
                                    devTime = value;
                                    break;

                                    case "AdminID":
                                    adminID = value;
                                    break;

                                    case "Stat":
                                    stat = value;
                                    break; 

                                    case "UtcTimezoneMinutes":
                                    utcTimezoneMinutes = value;
                                    break;

                                    default:
                                    // do nothing
                                    break;
                                }
                            }
                        }

                        UpdateTerminalConnectionTimestamp(sn);


                        try {
                            if (request.contentEquals("Register") ){
                                retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Response>Register</Response>\r\n\t<DeviceSerialNo>" + sn +"</DeviceSerialNo>\r\n\t<Token>ee73fe2d-f765-7c13-bc8a-b584b0db5797</Token>\r\n\t<Result>OK</Result>\r\n</Message>";
                                if (session != null){	
                                    if (sessions.get(sn) != null){
                                        if (sessions.get(sn)!=session){
                                            sessions.replace(sn, session);
                                        }	                            
                                    }
                                    else{
                                    sessions.put(sn, session);
                                    }
                                }
                            }


                            if (request.contentEquals("Login") ){
                                retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Response>Login</Response>\r\n\t<DeviceSerialNo>" + sn +"</DeviceSerialNo>\r\n\t<Result>OK</Result>\r\n</Message>";
                                if (session != null){	
                                    if (sessions.get(sn) != null){
                                        if (sessions.get(sn)!=session){
                                            sessions.replace(sn, session);
                                        }	                            
                                    }
                                    else{
                                    sessions.put(sn, session);
                                    }
                                }
                            }
                        } catch (Exception e) {        
                        }

                        try {
                            if (event.contentEquals("AdminLog_v2")){
                                retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Response>AdminLog_v2</Response>\r\n\t<TransID>" + transID +"</TransID>\r\n\t<Result>OK</Result>\r\n</Message>";
                            }
                            if (response.contentEquals("DeleteGlogWithPos")){
                                // nothing to answer
                            }

                            if (response.contentEquals("SetDeviceInfoExt")){
                                // nothing to answer
                            }

                            if (response.contentEquals("SetUserMessage")){
                                // nothing to answer
                            }

                            if ( result.contentEquals("Fail") == false & (event.contentEquals("TimeLog_v2")| response.contentEquals("GetFirstGlog") | response.contentEquals("GetNextGlog") )){
                                String mc = "";
                                int iKey = 0;
                                switch (attStatus){
                                    case "DutyOn":
                                    case "b0" : 
                                    mc = "0";
                                    iKey = 0;
                                    break;

                                    case "DutyOff":
                                    case "b1":
                                    mc = "1";
                                    iKey = 1;
                                    break;

                                    case "OvertimeOn":
                                    case "b2" : 
                                    mc = "5";
                                    iKey = 2;
                                    break;

                                    case "OvertimeOff":
                                    case "b3":
                                    mc = "7";
                                    iKey = 3;
                                    break;

                                    case "In":
                                    case "b4":
                                    mc = "6";
                                    iKey = 4;
                                    break;

                                    case "Out":
                                    case "b5":
                                    mc = "8";
                                    iKey = 5;
                                    break;

                                    case "b6":
                                    mc = "10";
                                    iKey = 6;
                                    break;

                                    case "b7":
                                    mc = "101";
                                    iKey = 7;
                                    break;

                                    case "Unknown":
                                    case "None":
                                    case "b8":
                                    mc = "Info";
                                    iKey = 8;
                                    break;
                                    
                                    default:
                                    break;
                                }
                                if (iKey < 8 & mcassign.isEmpty()==false){
                                    mc = assigntable[iKey];
                                }
                                if (mc.equals("Info") == false){
                                    List<HashMap<String ,String >> bookings = new ArrayList<HashMap<String ,String >>();
                                    HashMap<String , String> booking = new HashMap<String , String>();
                                    booking.put("persid", userID);
                                    String date = "";
                                    String aDate[] = datetime.split("-");
                                    date = String.format("%04d%02d%02d",Integer.parseInt(aDate[0]),Integer.parseInt(aDate[1]),Integer.parseInt(aDate[2]));
                                    booking.put("date", date);                       
                                    aDate[3] = aDate[3].replace("T","");
                                    aDate[3] = aDate[3].replace("Z","");
                                    String[] aTime = aDate[3].split(":");                                    
                                    booking.put("time", String.format("%02d:%02d", Integer.parseInt(aTime[0]), Integer.parseInt(aTime[1])));
                                    booking.put("sec", String.format("%s", aTime[2]));
                                    booking.put("dbtable", "bk"+date.substring(0,6));
                                    booking.put("mc",mc);     
                                    booking.put("offline", "0");     
                                    bookings.add(booking);
                                    setNormalDisplayColor();
                                    sendUserMessage(userID, "Buchung wurde zum Server gesendet!");
                                    String returnstring =  writeNTx18xxBookingToDB(bookings, sn);
                                    retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Response>TimeLog_v2</Response>\r\n\t<TransID>" + transID +"</TransID>\r\n\t<Result>OK</Result>\r\n</Message>";
                                    if (sendmsg("", retmsg,"", false)){
                                        retmsg = ""; // answered already
                                    }
                                    UpdateTerminalClockID(terminalsn, logID); // save last clocking-id
                                    if (returnstring.contains("OK") & event.contentEquals("TimeLog_v2")){
                                        String smsg = "";
                                        try {
                                            String persid = iclockCall.getPersidByUserID(userID); 
                                            smsg = iclockCall.getStatusInformation(persid,false);
                                            if (checkForMissedClocking(persid)== true){
                                                smsg = smsg + "\r\nFehlende Buchung am Vortag!";
                                                setWarningDisplayColor();
                                            }                                        
                                            smsg = ConvertCharacters(smsg);
                                        } catch (SQLException ex) {
                                            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                        String parameters[] = smsg.split("#");
                                        if (parameters.length > 1){
                                            smsg = parameters[1];
                                        }                                    
                                        sendUserMessage(userID, smsg);
                                    }
                                    if (returnstring.contains("DOUBLECLOCKING")){
                                        sendUserMessage(userID, "\r\n\r\n\r\n\r\n\r\n\r\n\tWiederholsperre!");
                                        setWarningDisplayColor();
                                    }
                                
                                }
                                else{
                                    retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Response>TimeLog_v2</Response>\r\n\t<TransID>" + transID +"</TransID>\r\n\t<Result>OK</Result>\r\n</Message>";
                                    if (sendmsg("", retmsg,"", false)){
                                        retmsg = ""; // answered already
                                    }
                                    String smsg = "";
                                    try {
                                        String persid = iclockCall.getPersidByUserID(userID); 
                                        smsg = iclockCall.getStatusInformation(persid,false);
                                        if (checkForMissedClocking(persid) == true){
                                            smsg = smsg + "\r\nFehlende Buchung am Vortag!";
                                            setWarningDisplayColor();
                                        }
                                        else{
                                            setNormalDisplayColor();
                                        }
                                        smsg = ConvertCharacters(smsg);
                                    } catch (SQLException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    String parameters[] = smsg.split("#");
                                    if (parameters.length > 1){
                                        smsg = parameters[1];
                                    }                                    
                                    sendUserMessage(userID, smsg);
                                }
                            }
                        }
                        catch(Exception e){
                            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, e);
                        }
                       

                        
                        try {
                            // response value should be GetFirstUserData or GetNextUserData
                            if ((response.contains("GetUserData") |response.contains("GetFirstUserData") |response.contains("GetNextUserData")) && result.contentEquals("Ok")){
                                byte[] byteCard = DatatypeConverter.parseBase64Binary(cardNo);
                                StringBuilder sb = new StringBuilder();
                                for (byte b : byteCard){
                                    sb.insert(0, String.format("%02X", b));
                                }
                                Long lCard  = Long.parseLong(sb.toString(), 16);
                                byte[] decoded = Base64.getDecoder().decode(username);
                                String tmpUserName = new String(decoded, "UTF-8");
                                String decodedUserName = "";
                                // keep every second character, the name arrives with interleaved zero bytes
                                for (int k = 0; k < tmpUserName.length();k=k+2){
                                    decodedUserName += tmpUserName.substring(k,k+1);
                                }
                                String timestamp = Tools.getTimeStamp();                            
                                String sql ="select rec_num from ndsuserd where userid = ?";
                                try (Connection conn = DBHandler.datasource.getConnection()) {
                                PreparedStatement query = conn.prepareStatement(sql);
                                query.setString(1, userID);
                                String privcode = "0";
                                switch(privilege){
                                    case "User":
                                    privcode = "0";
                                    break;

                                    case "Administrator":
                                    privcode = "14";
                                    break;

                                    case "Manager":
                                    privcode = "14";
                                    break;

                                    default:
                                    break;

                                }                                
                                String userdata = "USER PIN="+userID+"\tPri="+privcode+"\tCard=" + lCard.toString() + "\tName="+decodedUserName;
                                // check if record already exists
                                long recnum = -1;
                                ResultSet rs = query.executeQuery();
                                if( rs != null ) {
                                    if (rs.next()) {
                                        recnum = Integer.parseInt(rs.getString("rec_num"));
                                    }
                                }
                                PreparedStatement update;
                                if (recnum > 0){
                                    // update user data
                                    sql = "update ndsuserd set line1=?,imported=0,received=? where rec_num=" + recnum;
                                    update = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                    update.setString(1, userdata);
                                    update.setString(2, timestamp);
                                }
                                else{
                                    // insert user data
                                    sql = "insert into ndsuserd (userid, line1, imported,received) values (?, ?, \"0\", ?)";
                                    update = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                                    update.setString(1, userID);
                                    update.setString(2, userdata);
                                    update.setString(3, timestamp);
                                }
                                update.executeUpdate(); 
                                }

                                if (response.contains("GetFirstUserData")|response.contains("GetNextUserData")){
                                    retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>GetNextUserData</Request>\r\n\t</Message>";
                                }




                            }
                        }
                        catch(Exception e){
                        }

                        try {
                            // response value should be SetUserData
                            if (response.contains("SetUserData")){
                                // nothing to answer
                            }                   
                        }
                        catch(Exception e){
                        }

                        try {
                            // response value should be SetFingerData
                            if (response.contains("SetFingerData")){
                                // nothing to answer
                            }                   
                        }
                        catch(Exception e){
                        }

                        try {
                            // response value should be GetFingerData
                            if (response.contains("GetFingerData")){
                                // nothing to answer
                            }                   
                        }
                        catch(Exception e){
                        }
                                                
                        try {
                        // response value should be GetDeviceInfoExt
                           if (response.contains("GetDeviceInfoExt")){
                                // nothing to answer
                            }                   
                        }
                        catch(Exception e){
                        }

                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
            
            }            
        }
       return retmsg;
    }

    private String createBase64String(String source){
        byte[] ascii = source.getBytes(StandardCharsets.US_ASCII);
        byte withZeros[] = new byte[(ascii.length*2)+2];
        int pos = 0;
        for (byte b : ascii){
            withZeros[pos++] = b;
            withZeros[pos++] = 0;
        }
        String base64  = Base64.getEncoder().encodeToString(withZeros);
        return base64;
    }

    public Boolean sendmsg(String sn, String message, String commandID, Boolean waitforresponse) throws IOException{
        Boolean retval = false;
        Session session = this.session;
        if (sn.isEmpty() == false){
            session = sessions.get(sn);
        }
        responseReceived = "";
        if (session != null && session.isOpen() == true){            
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException ex) {
                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
            }
            waitforresponse = true;
            if (waitforresponse){
                communicationInProcess = true;
                new Thread() {
                    @Override
                    public void run() {
                        int count = 0;
                        delayTimeBetweenCommands = 60;                        
                        while (responseReceived.isEmpty()== true & count < 10){
                            try {
                                Thread.sleep(1000);                            
                                } catch (InterruptedException ex) {
                                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            count++;
                        }
                        delayTimeBetweenCommands = 1;
                        communicationInProcess = false;  
                    }       
                }.start();
            }
            try {
            // change database record for commandq -> set executed to T 
                if (commandID.isEmpty() == false){
                    UpdateCommandSentStatus(commandID);
                    UpdateTerminalConnectionTimestamp(terminalsn);
                }
            } catch (SQLException ex) {
                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
            }   
            retval = true;
        }
        return retval;
    }

    public void UpdateCommandSentStatus(String commandID) throws SQLException{
        if (commandID.isEmpty() == false){
            String timestamp = Tools.getTimeStamp();
            try (Connection conn  = DBHandler.datasource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "update commandq set executed= \"T\",exec_ts=\"" + timestamp + "\" where command1 like 'C:"+ commandID +":%'";                
                statement.executeUpdate(sql);
                statement.close();
                UpdateTerminalConnectionTimestamp(terminalsn);
            } catch (Exception e) {        
                Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    private String writeNTx18xxBookingToDB(List<HashMap<String ,String >> bookings,String clientid) throws SQLException, IOException, IclockException, ClassNotFoundException, InstantiationException{
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        try (Connection conn = DBHandler.datasource.getConnection()) {
        Statement statement = conn.createStatement();
        String sql = "";
        int rows = 0;
        iclockCall.useISO = false; // use not iso rows
        for(HashMap<String ,String > booking :  bookings){
            String persid = "";
            String userid = booking.get("persid");
            dbtable = booking.get("dbtable");
            persid = iclockCall.getPersidByUserID(userid);
            if (persid.isEmpty()){
                persid = userid;
                dbtable = "badbooks";
            }                
            String sMC = booking.get("mc");
            int mc = 0;
            if (!sMC.isEmpty()){
                mc = Integer.parseInt(sMC);
            }
            String geolong = "";
            String geolat = "";
            String errorcode = "0";
            String cost = "";
            String work = "";
            String project = "";
            String localdate = booking.get("date");
            String localtime = booking.get("time");
            String localsecs = booking.get("sec");
            boolean found = false;
            if (nMinute != 0){
                int time = tool.parseTime(localtime)*60;
                int sec = Integer.parseInt(localsecs);
                time += sec;
                String checkSQL = "select rec_num from "+dbtable+" where persid = ? AND date = " + localdate+ " AND time*60+sec >= " + (time-nMinute)+ " AND time*60+sec <= " + (time+nMinute);
                PreparedStatement check = conn.prepareStatement(checkSQL);
                check.setString(1, persid);
                ResultSet rsmc = check.executeQuery();
                if (rsmc.next()) {
                returnString = "DOUBLECLOCKING" ;
                found = true;
                }
                check.close();
            }
            if (!found){
                if (mc == 0){
                    mc = defaultmc;
                }
                sql = "insert into "+dbtable+" (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, \""+localdate+"\", "+tool.parseTime(localtime)+", "+tool.parseTime(localtime)+", "+Integer.parseInt(localsecs)+", "+this.termcode+", "+mc+", \""+geolong+"\", \""+geolat+"\", \""+cost+"\", \""+work+"\", \""+project+"\",\""+errorcode+"\" )";
                PreparedStatement insert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                insert.setString(1, persid);
                rows =  insert.executeUpdate();                
                insert.close();
                if (rows > 0){
                    startCalculation(localdate, localdate, Long.parseLong(persid));
                    returnString = "OK" ;
                }
                else{
                returnString = "NOOP" ;
                }
            }
        }
        statement.close();
        }
    return returnString;
    }
    
    void UpdateTerminalConnectionTimestamp(String terminalsn){
        try {
            if (terminalsn.isEmpty() == false){
                this.terminalsn = terminalsn;
                DBHandler.getInstance();
                try (Connection conn  = DBHandler.datasource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select * from termdef where sn=?";
                PreparedStatement query = conn.prepareStatement(sql);
                query.setString(1, terminalsn);
                ResultSet rsIP = query.executeQuery();
                if (rsIP.next()) {
                    String sterm = rsIP.getString("code");
                    if (sterm != null){
                        this.termcode = sterm;
                    }
                    String sMC = rsIP.getString("mc");
                    if (sMC != null){
                        if (sMC.length() > 0){
                            this.defaultmc = Integer.parseInt(sMC);
                        }
                    }
                    try {
                        String sMCAssign = rsIP.getString("mcassign");
                        if (sMCAssign != null){
                            mcassign = sMCAssign;
                            String mcs[] = mcassign.split("#");
                            for (String assign : mcs){
                                String conv[] = assign.split(";");
                                if (conv.length > 0){
                                    int mc = Integer.parseInt(conv[0]);
                                    assigntable[mc] = conv[1];
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    this.timezone = rsIP.getString("timezone"); 
                    String timestamp = Tools.getTimeStamp();
                    sql  = "update termdef set l_access=\"" + timestamp + "\" where sn=?";
                    PreparedStatement update = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    update.setString(1, terminalsn);
                    update.executeUpdate();
                 }
                else{
                    Tools tools = new Tools();
                    tools.CreateNewTerminalRecord(terminalsn,"18");
                }
                sql = "select buffer from generaloptions where id=\"NMINUTE\"";
                nMinute = 0;
                rsIP = statement.executeQuery(sql);
                if( rsIP.next() ) {
                    String sNMinute = rsIP.getString("buffer");
                    nMinute = Integer.parseInt(sNMinute);
                }
                rsIP.close();
                nMinute = nMinute * 60;
                if (nMinute == 0){
                    nMinute = 5;
                }
            statement.close();
            }
            }
        } catch (SQLException ex) {
            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    void UpdateTerminalClockID(String terminalsn, String logID){
        try {
            if (terminalsn.isEmpty() == false){
                this.terminalsn = terminalsn;
                DBHandler.getInstance();
                try (Connection conn  = DBHandler.datasource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select * from termdef where sn=?";
                PreparedStatement query = conn.prepareStatement(sql);
                query.setString(1, terminalsn);
                ResultSet rsIP = query.executeQuery();
                if (rsIP.next()) {
                    this.timezone = rsIP.getString("timezone"); 
                    sql  = "update termdef set l_clockid=? where sn=?";
                    PreparedStatement update = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    update.setString(1, logID);
                    update.setString(2, terminalsn);
                    update.executeUpdate();
                 }
                statement.close();
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(Ws18xx.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

   static String getCommand(String terminalsn){
        String command = "";
        try (Connection conn  = DBHandler.datasource.getConnection()) {
            String filterterminal = "";
            if (terminalsn.isEmpty() == false){
                filterterminal = " AND sn=? ";
            }
            String sql = "select rec_num, concat(command1,command2,command3,command4,command5,command6,command7,command8,command9,command10,command11,command12,command13,command14,command15,command16,command17,command18,command19,command20)as command from commandq where executed=\"F\" "+filterterminal+" order by cast(jobid as unsigned)";
            PreparedStatement query = conn.prepareStatement(sql);
            if (terminalsn.isEmpty() == false){
                query.setString(1, terminalsn);
            }
            ResultSet rs = query.executeQuery();
            String recnum = "";
            boolean quit = false;
            while (quit == false && rs.next()) {
                if (recnum.isEmpty() == false){
                    recnum += ",";
                }
                recnum += rs.getString("rec_num");
                command = command.concat((rs.getString("command") == null ? "" : rs.getString("command")));
                if (command.isEmpty() == false){
                    quit = true;
                }
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(UpdateClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return command;
    }

    public String ManageCommand(String command) throws UnsupportedEncodingException{
        String retcommand ="";
        String terminalcommand = command;
        if (terminalcommand.contains("DATA UPDATE USERINFO ")){
            terminalcommand = terminalcommand.replace("DATA UPDATE USERINFO ","");
            String[] personelldata = terminalcommand.split("\t");
            personelldata[0]  = personelldata[0].replace("PIN=", "");
            String userid = personelldata[0];
            personelldata[1]  = personelldata[1].replace("Pri=", "");
            String priv = personelldata[1];
            switch (priv){
                case "14":
                priv = "Administrator";
                break;               
                default:
                priv = "User";
                break;
            }
            personelldata[2]  = personelldata[2].replace("Passwd=", "");
            String password = personelldata[2];
            personelldata[3]  = personelldata[3].replace("Card=", "");
            String cardno = personelldata[3];
            long lCardno = Long.parseLong(userid);
            if (cardno.isEmpty() == false){
                lCardno = Long.parseLong(cardno);
            }
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(lCardno);
            byte[] cardBytes = buffer.array();
            int length = cardBytes.length;
            byte[] result = new byte[length];
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    result[i] = cardBytes[length - i - 1];
                }
                cardBytes = result;
            }
            String encodedCard = DatatypeConverter.printBase64Binary(cardBytes);
          
            personelldata[4]  = personelldata[4].replace("Name=", "");
            personelldata[4]  = personelldata[4].replace("\r\n", "");
            String name = personelldata[4];
            String text = "";
            for (int i = 0; i < name.length();i++){
                text += name.substring(i,i+1);
                text += "\u0000";
            }
            text += "\u0000"; // two trailing zero chars terminate the name
            text += "\u0000";
            byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
            name =  DatatypeConverter.printBase64Binary(textBytes);

            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetUserData</Request>\r\n\t<UserID>" + userid +"</UserID>\r\n\t<Type>Set</Type>\r\n\t"+
                        "<Name>" + name + "</Name>\r\n\t<PWD>"+password+"</PWD>\r\n\t<Privilege>"+priv+"</Privilege>\r\n\t<Enabled>Yes</Enabled>\r\n\t<AllowNoCertificate>Yes</AllowNoCertificate>\r\n\t<Card>"+encodedCard+"</Card>\r\n</Message>\r\n";            
        }

        if (terminalcommand.contains("DATA UPDATE FINGERTMP ")){
            terminalcommand = terminalcommand.replace("DATA UPDATE FINGERTMP ","");
            String[] personelldata = terminalcommand.split("\t");

            personelldata[0]  = personelldata[0].replace("PIN=", "");
            String userid = personelldata[0];

            personelldata[1]  = personelldata[1].replace("FID=", "");
            String fid = personelldata[1];

            personelldata[2]  = personelldata[2].replace("Size=", "");
            String size = personelldata[2];

            personelldata[3]  = personelldata[3].replace("Valid=", "");
            String valid = personelldata[3];

            personelldata[4]  = personelldata[4].replace("TMP=", "");
            String template = personelldata[4];

            Base64.getDecoder().decode(template); // a template that is not Base64 is not sent

            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetFingerData</Request>\r\n\t"+
                        "<UserID>" + userid + "</UserID>\r\n\t<FingerNo>"+ fid+"</FingerNo>\r\n" + "\t<DuplicationCheck>1</DuplicationCheck>\r\n"+
                        "\t<Duress>1</Duress>\r\n\t<FingerData>"+ template+"</FingerData>\r\n</Message>\r\n";            
        }

        if (terminalcommand.contains("SEND USERS")){
            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>GetFirstUserData</Request>\r\n" + 
                         "\t</Message>\r\n";
        }

        if (terminalcommand.contains("SEND CLOCKINGS")){
            String splitcommand[] = terminalcommand.split(":");
            String fromdate = splitcommand[1];
            String todate = splitcommand[2];
            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>GetFirstGlog</Request>\r\n" + 
                         "<BeginLogPos>0</BeginLogPos>\r\n<StartTime>"+fromdate+"-T00:00:00Z</StartTime>\r\n"+
                         "<EndTime>"+todate+"-T23:59:59Z</EndTime>\r\n"+
                         "</Message>\r\n";
        }

        if(terminalcommand.contains("UPDATE DATETIME")){
            if (timezone .equals("*")){
                TimeZone tz = TimeZone.getDefault(); 
                Calendar cal = GregorianCalendar.getInstance(tz); 
                int offsetInMillis = tz.getOffset(cal.getTimeInMillis()); 
                this.timezone = String.format("%d", offsetInMillis / 3600000 * 60);
            }
            else{
            this.timezone = String.format("%d", Integer.parseInt(this.timezone) * 60); // should be in minute       
            }
            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetDeviceInfoExt</Request>\r\n" + 
                         "<ParamName>NTPServer</ParamName>\r\n<Value1>1.de.pool.ntp.org</Value1>\r\n"+
                         "<Value2>"+this.timezone+"</Value2>\r\n"+
                         "<Value3>60</Value3>\r\n"+       
                         "</Message>\r\n";
        }

        if(terminalcommand.contains("GET DATETIME")){
            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>GetDeviceInfoExt</Request>\r\n" + 
                         "<ParamName>NTPServer</ParamName>\r\n"+
                         "</Message>\r\n";
        }
          
        if(terminalcommand.contains("CLEAR LOG")){
            String splitcommand[] = terminalcommand.split(":");
            String l_clockid = splitcommand[1];
            retcommand = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>DeleteGlogWithPos</Request>\r\n"+
            "<EndPos>"+l_clockid+"</EndPos>\r\n"+
            "</Message>\r\n";
        }
        return retcommand;
    }

    public String startCalculation(String start, String end, Long persid){
        String exitString = "<FINISHED>";
        String param = "";
        try{
            String cwd = Path.of("").toAbsolutePath().toString();
            Boolean debug = false; // change this for debugging
            if (debug == false){            
                cwd = cwd.replace("\\","/");
                cwd = cwd.toUpperCase();
                int pos = cwd.indexOf("/TOMCAT/");
                if (pos >= 0){
                    cwd = cwd.substring(0,pos);
                }
                else{
                    cwd = "C:\\Program Files (x86)\\ExampleVendor\\ExampleApp 9.0";
                }
            }
            else{
                cwd = "C:\\Program Files (x86)\\ExampleVendor\\ExampleApp 9.0"; // or change this for debugging
            }
            param = "/STARTCALCULATION#<START>#<END>#<PERSID>";
            param = param.replace("<PERSID>",persid.toString());
            param = param.replace("<START>",start);
            param = param.replace("<END>",end);
            final String batchFilePath = cwd + "\\main.exe";

            // Construct the command to execute the calculation program
            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", batchFilePath, param);

            // Start the process
            Process process = processBuilder.start();

            // Wait for the process to complete
            int exitCode = process.waitFor();

            System.out.println("Batch file exited with code: " + exitCode);
            if (exitCode == 0){
                exitString = "<FINISHED>";
            }
            else{
                exitString = "<ERROR>";
            }
        } 
        catch (IOException | InterruptedException e) {
            return "<ERROR>";
        }
        return exitString;
    }

    String ConvertCharacters(String output){
        output = output.replace("ä", "ae");
        output = output.replace("ö", "oe");
        output = output.replace("ü", "ue");
        output = output.replace("Ä", "Ae");
        output = output.replace("Ö", "Oe");
        output = output.replace("Ü", "Ue");
        output = output.replace("ß", "ss");
        return output;
    }

    Boolean checkForMissedClocking(String persid){
        Boolean retval = false;        
        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();
            LocalDate yesterday = LocalDate.now().minusDays(1);
            String prevDay = yesterday.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String sql = "select hard15 from ct"+ prevDay.substring(0,6) + " where datum="+prevDay+" and cardnr="+persid;
            ResultSet rs = statement.executeQuery(sql);
            int count =0;
            if (rs.next()) {
            count = Integer.parseInt(rs.getString("hard15"));
            }
            rs.close();
            if(count%2 == 1){
                retval = true;
            }
        }
        catch (Exception ex) {}
        return retval;
    }

    void setNormalDisplayColor(){
        String colorText = "FFFFFF";
        String colorBackground = "505050";
        String retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetUserMessageColor</Request>"+
                        "<MessageColor>FF"+colorText+"</MessageColor><MessageBkColor>FF"+colorBackground+"</MessageBkColor></Message>\r\n";
        try {
            sendmsg("", retmsg,"", false);
        }
        catch (IOException ex) {}
    }

    void setWarningDisplayColor(){
        String colorText = "FFFFFF";
        String colorBackground = "D63339";
        String retmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetUserMessageColor</Request>"+
                        "<MessageColor>FF"+colorText+"</MessageColor><MessageBkColor>FF"+colorBackground+"</MessageBkColor></Message>\r\n";
        try {
            sendmsg("", retmsg,"", false);
        }
        catch (IOException ex) {}
    }
    
    void sendUserMessage(String userID,String usermsg){
        String xmlmsg = "<?xml version=\"1.0\"?>\r\n<Message>\r\n<Request>SetUserMessage</Request>"+
                        "<UserID>"+userID+"</UserID><UserMessage>"+createBase64String(usermsg)+"</UserMessage></Message>\r\n";
        try {
            sendmsg("", xmlmsg,"", false);
        }
        catch (IOException ex) {}
    }
}
