package android.rpl.skillswallet.webservices;

import java.util.ArrayList;

public class GetCardManifestResponse {

    public ArrayList<CardManifest> cardManifestList;
    /**
     * refreshAppData covers the whole app, while forceCardDataRefresh in each CardManifest covers
     * one card.
     */
    public boolean refreshAppData;

    /**
     * Threshold, in seconds, for the time warning
     */
    public long timeWarningThresholdSeconds;


    /**
     * The current date time (in UTC) on the server
     */
    public String serverDateTimeUTC;
}
