/*
 * Checked exception with message-only and message-plus-cause constructors.
 */
package app.error;

public class ServerException extends Exception {
    public ServerException(String s) {
        super(s);
    }

    public ServerException(String s, Exception e) {
        super(s, e);
    }
}
