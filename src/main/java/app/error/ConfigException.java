/*
 * Checked exception built from a message, optionally wrapping a causing exception.
 */
package app.error;

public class ConfigException extends Exception {

    public ConfigException(String s) {
        super(s);
    }

    public ConfigException(String s, Exception e) {
        super(s, e);
    }
}
