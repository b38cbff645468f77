/*
 * Bundles a parsed card data response with the raw JSON, its signature and the sync time, so both
 * forms travel together.
 */
package android.rpl.skillswallet.models;

import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

public class MemberCardDataFormatted {
    public CardDataResponse cardDataResponse;
    public long cardDataSyncDateTime;
    public String cardDataJSON;
    public String cardDataJSONSignature;

    /**
     * Stores all four values as given, without checks or copies.
     */
    public MemberCardDataFormatted(CardDataResponse cardDataResponse, long cardDataSyncDateTime, String cardDataJSON, String cardDataJSONSignature) {
        this.cardDataResponse = cardDataResponse;
        this.cardDataSyncDateTime = cardDataSyncDateTime;
        this.cardDataJSON = cardDataJSON;
        this.cardDataJSONSignature = cardDataJSONSignature;
    }
}
