/*
 * Part of the card SDK stand-in (uk.co.referencepoint smartcard SDK), which is not served here: what the
 * CSCS and SkillGuard card infos share, read from the card XML (names, dates and custom fields).
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

import java.util.Date;
import java.util.List;

public abstract class CardInfoBase implements ICardInfo {
    public String firstName;
    public String surname;
    public String expiryDate;
    private final String cancelledDate;
    private final List<CustomField> customFields;

    protected CardInfoBase(CardData cardData) {
        firstName = cardData.text("firstName");
        surname = cardData.text("surname");
        expiryDate = cardData.text("expiryDate");
        cancelledDate = cardData.text("cancelledDate");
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
