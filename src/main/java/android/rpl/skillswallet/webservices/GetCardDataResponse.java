/*
 * Card data result: the data with its signature and sync time, a read token, a success flag and a
 * failure reason.
 */
package android.rpl.skillswallet.webservices;

public class GetCardDataResponse {
    public boolean success;
    public String failureReason;
    public String cardReadToken;
    public Boolean isCardLoadedOnAnotherDevice; //null, true or false
    public String cardData;
    public String cardDataSignature;
    public String cardDataSyncDateTime;
}
