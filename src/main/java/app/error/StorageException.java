/*
 * Checked exception whose only constructor takes a message string.
 */
package app.error;

public class StorageException extends Exception {
    public StorageException(String s) {
        super(s);
    }
}
