/*
 * Checked exception holding a message; callers must declare or catch it.
 */
package app.error;

public class ValidationException extends Exception {
    public ValidationException(String s) {
        super(s);
    }
}
