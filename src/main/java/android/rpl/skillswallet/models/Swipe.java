/*
 * Card swipe record: reader, location, type, coordinates, and the time as both text and
 * milliseconds.
 */
package android.rpl.skillswallet.models;

public class Swipe {
    public String cardSerialNumber;
    public String swipeDateTime;
    public long swipeDateTimeInMS;
    public String readerName;
    public String locationName;
    public String swipeTypeCode;
    public double longitude;
    public double latitude;
    public String globalSchemeID;
}
