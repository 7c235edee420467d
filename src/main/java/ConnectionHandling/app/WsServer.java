/*
 * Keeps the open WebSocket sessions of the status overview in a static set, adding a session on
 * open and removing it on close. UpdateStatusOvw pushes the presence list from GetEmplStatus to
 * every session that is still open. Because the set is static, the instance from getInstance
 * reaches sessions opened on any endpoint instance.
 */
package ConnectionHandling.app;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WebSocket endpoint for the status-overview clients: after each app booking they get the presence list.
 */
@ServerEndpoint("/wsserver")
public class WsServer {

    private static WsServer INSTANCE = null;
    /**
     * A concurrent key set is used because sessions open and close on container threads while
     * UpdateStatusOvw iterates over the set.
     */
    static Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public static WsServer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WsServer();
        }
        return INSTANCE;
    }

    @OnOpen
    public void open(Session session) {
        sessions.add(session);
    }

    @OnClose
    public void close(Session session) {
        sessions.remove(session);
    }

    /**
     * Sends every open session the current overview, the list GetEmplStatus answers.
     */
    public void UpdateStatusOvw() {
        try {
            // The list is built once per call, and the same text goes to every session.
            String overview = new GetEmplStatus().getStatusList("");
            for (Session session : sessions) {
                if (session.isOpen()) {
                    // Locking on the session keeps two updates from sending on the same basic
                    // remote at the same time.
                    synchronized (session) {
                        session.getBasicRemote().sendText(overview);
                    }
                }
            }
        } catch (SQLException | IOException ex) {
            // The catch sits outside the loop, so an IOException on one session ends the round for
            // the sessions not yet reached.
            Logger.getLogger(WsServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
