/*
 * Checked exception carrying just a message; no cause can be attached.
 */
package app.error;

public class ResponseException extends Exception{
    public ResponseException(String s) {
        super(s);
    }
}
