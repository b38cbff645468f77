/*
 * A message string paired with a long numeric identifier.
 */
package android.rpl.skillswallet.models;

public class UserMessage {
    public long id;
    public String message;
}
