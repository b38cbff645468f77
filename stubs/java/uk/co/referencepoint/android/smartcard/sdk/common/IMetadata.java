/*
 * Stand-in for the card SDK's IMetadata (uk.co.referencepoint smartcard SDK), which is not served here.
 * One handler per scheme metadata type: CSCSMetadata and SkillGuardMetadata.
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

import java.util.HashMap;

import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

public interface IMetadata {
    CardData transformCardDataResponse(CardDataResponse response, String msSchemeId) throws CardDataException;

    ICardInfo getCardInfo(CardData cardData) throws CardDataException;

    HashMap<String, String> getRenderData(CardData cardData);
}
