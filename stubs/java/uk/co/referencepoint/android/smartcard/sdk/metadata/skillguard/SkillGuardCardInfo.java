/*
 * Stand-in for the card SDK's SkillGuardCardInfo (uk.co.referencepoint smartcard SDK), which is not served here.
 * The SkillGuard card info read from the card XML (regNo is the SkillSafe number; field values may be dates).
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.skillguard;

import java.util.Date;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CustomField;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;

public class SkillGuardCardInfo implements ICardInfo {
    public String firstName;
    public String surname;
    public String expiryDate;
    public String skillSafeNo;
    public String serialNo;
    public String type;
    private String cancelledDate;
    private List<CustomField> customFields;

    SkillGuardCardInfo(CardData cardData) {
        firstName = cardData.text("firstName");
        surname = cardData.text("surname");
        expiryDate = cardData.text("expiryDate");
        cancelledDate = cardData.text("cancelledDate");
        skillSafeNo = cardData.text("regNo");
        serialNo = cardData.text("serialNo");
        type = cardData.text("type");
        customFields = cardData.customFields();
    }

    @Override
    public Date getExpiryDate() {
        return CardData.date(expiryDate);
    }

    @Override
    public Date getCancelledDate() {
        return CardData.date(cancelledDate);
    }

    @Override
    public String getFullName() {
        return firstName + " " + surname;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
