package ConnectionHandling.app.tools;

/**
 * Raised when a terminal or the app sends a value that can not be read.
 */
public class IclockException extends Exception {

    public IclockException(String message) {
        super(message);
    }
}
