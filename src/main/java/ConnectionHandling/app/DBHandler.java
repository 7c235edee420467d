/*
 * Holds the application's single JDBC DataSource, looked up once through JNDI. getInstance creates
 * the handler on its first call and fills the static datasource. Other classes then read that
 * field directly to open connections; until the first call, datasource stays null.
 */
package ConnectionHandling.app;

import jakarta.servlet.http.HttpServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBHandler extends HttpServlet {

     private static DBHandler INSTANCE = null;
     public static DataSource datasource = null;
    
    public static DBHandler getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new DBHandler();
            SetDataSource();

        }
        return INSTANCE;
    }

    /**
     * Looks up java:/comp/env and then the named JDBC resource in it. Each NamingException is only
     * logged, so a failed lookup leaves datasource null.
     */
    public static void SetDataSource()  {
        Context initCtx = null ;
        try {
            initCtx = new InitialContext();
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        Context envCtx = null ;
        try {
            envCtx = (Context) initCtx.lookup("java:/comp/env");
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
            datasource = (DataSource)
            envCtx.lookup("jdbc/novachron");
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    
    }
}
