/*
 * Stand-in for the card SDK's CardDataResponse (uk.co.referencepoint smartcard SDK), which is not served here.
 * The card data JSON as the server sends it, parsed with plain Gson: a serial number, a timestamp and the card's
 * applets, each with its XML and image data stores (data = Base64 NO_WRAP).
 */
package uk.co.referencepoint.android.smartcard.sdk.common.response;

import java.util.List;

public class CardDataResponse {
    public String serialNumber;
    public long timestamp;
    public List<CardDataApplet> applets;

    public static class CardDataApplet {
        public String aid;
        public String loadName;
        public String partyType;
        public List<CardDataStore> xmlData;
        public List<CardDataStore> imageData;
    }

    public static class CardDataStore {
        public int index;
        public String data;
    }
}
