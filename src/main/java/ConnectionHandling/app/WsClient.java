package ConnectionHandling.app;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.net.URI;

@ClientEndpoint
public class WsClient {

    Session userSession = null;
    private MessageHandler messageHandler;
    String sn="";
    boolean connectionclosed = false;
    public WsClient(URI endpointURI, String sn) {
        try {
            this.sn = sn;
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.connectToServer(this, endpointURI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void close()
    {
        try
        {
            userSession.close();
        } 
        catch (Exception e) {}
    }
           
    /**
     * Callback hook for Connection open events.
     *
     * @param userSession the userSession which is opened.
     */
    @OnOpen
    public void onOpen(Session userSession) {
              System.out.println("opening websocket");
        this.userSession = userSession;
        sendMessage("clientid:"+sn);
    }

    /**
     * Callback hook for Connection close events.
     *
     * @param userSession the userSession which is getting closed.
     * @param reason the reason for connection close
     */
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        connectionclosed = true;
        System.out.println("closing websocket");
        this.userSession = null;
        ConnectToProxy proxy = ConnectToProxy.getInstance();
        if (proxy!=null)
        {
            ConnectToProxy.connected=false;
            proxy.Reconnect();
        }
    }

    /**
     * Callback hook for errors; prints the stack trace.
     *
     * @param t the error that occurred
     */
    @OnError
    public void processError(Throwable t) {
        t.printStackTrace();
    }
    
    /**
     * Callback hook for Message Events. This method will be invoked when a text message arrives.
     *
     * @param message The text message
     */
    @OnMessage
    public void onMessage(String message) {
        if (this.messageHandler != null) {
            this.messageHandler.handleMessage(message);
        }
    }

    /**
     * register message handler
     *
     * @param msgHandler to handle message 
     */
    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }

    /**
     * Send a message to the server
     *
     * @param message message to send
     */
    public void sendMessage(String message) {
        this.userSession.getAsyncRemote().sendText(message);
    }
  
    public static interface MessageHandler {

        public void handleMessage(String message);
    }
}
