/*
 * Stand-in for the card SDK's SkillGuardMetadata (uk.co.referencepoint smartcard SDK), which is not served here.
 * The SkillGuard handler: card data JSON to CardData, CardData to SkillGuardCardInfo and to render data.
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.skillguard;

import java.util.HashMap;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CardDataException;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;
import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

public class SkillGuardMetadata implements IMetadata {
    @Override
    public CardData transformCardDataResponse(CardDataResponse response, String msSchemeId) throws CardDataException {
        return CardData.from(response, msSchemeId);
    }

    @Override
    public ICardInfo getCardInfo(CardData cardData) {
        return new SkillGuardCardInfo(cardData);
    }

    @Override
    public HashMap<String, String> getRenderData(CardData cardData) {
        return cardData.renderData();
    }
}
