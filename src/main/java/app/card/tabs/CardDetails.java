package app.card.tabs;

import java.util.ArrayList;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CustomField;

/**
 * Card details shown by the card tabs; CardMapper fills them from the SDK card info.
 */
public class CardDetails {

    private String title = "";
    public String firstName;
    public String surname;
    public String issuedBy;
    /** The raw expiry text; one ending in 9999 means the card does not expire. */
    public String expiryDate;
    public String issuedDate;
    public String registrationNo;
    public String serialNo;
    public String serialNumber;
    public String type;
    public String foil;
    public String top;
    public String bottom;
    public ArrayList<CardItem> qualifications = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
