/*
 * Stand-in for the card SDK's CSCSCardInfo (uk.co.referencepoint smartcard SDK), which is not served here.
 * The CSCS card info read from the card XML (element texts; qualification and field elements).
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.cscs;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CustomField;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;

public class CSCSCardInfo implements ICardInfo {
    public String title;
    public String firstName;
    public String surname;
    public String issuedBy;
    public String expiryDate;
    public String printDate;
    public String cscsRegNo;
    public String serialNo;
    public String type;
    public String foil;
    public String top;
    public String bottom;
    public List<CSCSQualification> cscsQualifications = new ArrayList<>();
    private String cancelledDate;
    private List<CustomField> customFields;

    CSCSCardInfo(CardData cardData) {
        title = cardData.text("title");
        firstName = cardData.text("firstName");
        surname = cardData.text("surname");
        issuedBy = cardData.text("issuedBy");
        expiryDate = cardData.text("expiryDate");
        printDate = cardData.text("printDate");
        cancelledDate = cardData.text("cancelledDate");
        cscsRegNo = cardData.text("regNo");
        serialNo = cardData.text("serialNo");
        type = cardData.text("type");
        foil = cardData.text("foil");
        top = cardData.text("top");
        bottom = cardData.text("bottom");
        for (Element element : CardData.elements(cardData.card, "qualification")) {
            cscsQualifications.add(new CSCSQualification(element));
        }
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
