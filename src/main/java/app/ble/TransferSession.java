/*
 * Plain data holder pairing a Message with a token string.
 */
package app.ble;

public class TransferSession
{
    public Message message;
    public String token;
}
