/*
 * Checked exception with a message and an optional wrapped cause.
 */
package app.error;

public class ClientException extends Exception {

    public ClientException(String s) {
        super(s);
    }

    public ClientException(String s, Exception e) {
        super(s, e);
    }
}
