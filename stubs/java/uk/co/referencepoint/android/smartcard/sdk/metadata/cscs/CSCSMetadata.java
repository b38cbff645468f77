/*
 * Stand-in for the card SDK's CSCSMetadata (uk.co.referencepoint smartcard SDK), which is not served here.
 * The CSCS (and Universal) handler: card data JSON to CardData, CardData to CSCSCardInfo and to render data.
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.cscs;

import java.util.HashMap;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CardDataException;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;
import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

public class CSCSMetadata implements IMetadata {
    @Override
    public CardData transformCardDataResponse(CardDataResponse response, String msSchemeId) throws CardDataException {
        return CardData.from(response, msSchemeId);
    }

    @Override
    public ICardInfo getCardInfo(CardData cardData) {
        return new CSCSCardInfo(cardData);
    }

    @Override
    public HashMap<String, String> getRenderData(CardData cardData) {
        return cardData.renderData();
    }
}
