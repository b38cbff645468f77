/*
 * Stand-in for the card SDK's SkillGuardCardInfo (uk.co.referencepoint smartcard SDK), which is not served here.
 * The SkillGuard card info read from the card XML (regNo is the SkillSafe number; field values may be dates).
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.skillguard;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CardInfoBase;

public class SkillGuardCardInfo extends CardInfoBase {
    public String skillSafeNo;
    public String serialNo;
    public String type;

    SkillGuardCardInfo(CardData cardData) {
        super(cardData);
        skillSafeNo = cardData.text("regNo");
        serialNo = cardData.text("serialNo");
        type = cardData.text("type");
    }
}
