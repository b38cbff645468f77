/*
 * Plain data holder for a label, a value and a numeric timestamp.
 */
package app.ble;

public class Message
{
    public String label;
    public String value;
    public long timestamp;
}
