/*
 * Load-card list result with other serial numbers and card data. success is a boxed Boolean, so
 * unboxing it directly throws when it is null.
 */
package android.rpl.skillswallet.webservices;

import java.util.ArrayList;

public class GetLoadCardListResponse {
    public Boolean success;
    public String failureReason;
    public ArrayList<String> otherCardSerialNumbers;
    public Boolean isCardLoadedOnAnotherDevice;
    public String cardData;
    public String cardDataSignature;
    public String cardDataSyncDateTime;
}
