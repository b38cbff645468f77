/*
 * Stand-in for the card SDK's CSCSCardInfo (uk.co.referencepoint smartcard SDK), which is not served here.
 * The CSCS card info read from the card XML (element texts; qualification and field elements).
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.cscs;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CardInfoBase;

public class CSCSCardInfo extends CardInfoBase {
    public String title;
    public String issuedBy;
    public String printDate;
    public String cscsRegNo;
    public String serialNo;
    public String type;
    public String foil;
    public String top;
    public String bottom;
    public List<CSCSQualification> cscsQualifications = new ArrayList<>();

    CSCSCardInfo(CardData cardData) {
        super(cardData);
        title = cardData.text("title");
        issuedBy = cardData.text("issuedBy");
        printDate = cardData.text("printDate");
        cscsRegNo = cardData.text("regNo");
        serialNo = cardData.text("serialNo");
        type = cardData.text("type");
        foil = cardData.text("foil");
        top = cardData.text("top");
        bottom = cardData.text("bottom");
        for (Element element : CardData.elements(cardData.card, "qualification")) {
            cscsQualifications.add(new CSCSQualification(element));
        }
    }
}
