/*
 * Checked exception that carries only a message, with no cause.
 */
package app.error;

public class AuthException extends Exception {
    public AuthException(String s) {
        super(s);
    }
}
