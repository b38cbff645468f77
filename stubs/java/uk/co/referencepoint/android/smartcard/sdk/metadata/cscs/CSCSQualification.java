/*
 * Stand-in for the card SDK's CSCSQualification (uk.co.referencepoint smartcard SDK), which is not served here.
 * One <qualification category=".." title=".." expiryDate="dd/MM/yyyy"> element of the card XML, with its files.
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.cscs;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;

public class CSCSQualification {
    public String Category;
    public String Title;
    public Date ExpiryDate;
    public List<CSCSQualificationFile> cscsQualificationFiles = new ArrayList<>();

    CSCSQualification(Element element) {
        Category = element.getAttribute("category");
        Title = element.getAttribute("title");
        ExpiryDate = CardData.date(element.getAttribute("expiryDate"));
        for (Element file : CardData.elements(element, "file")) {
            cscsQualificationFiles.add(new CSCSQualificationFile(file.getAttribute("name"), file.getAttribute("id")));
        }
    }

    public String GetTitle() {
        return Title;
    }
}
