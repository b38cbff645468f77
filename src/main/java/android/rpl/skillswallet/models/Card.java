/*
 * Wallet card model joining stored card data, rendered images, applets and status. getSchemeInfo
 * loads scheme details from CardUpdater's enrolment store on first use and caches them in
 * schemeInfo. getSchemeFriendlyName and QRCodeCardReadContent rely on that cache. Two cards are
 * equal when their serial numbers match.
 */
package android.rpl.skillswallet.models;

import app.storage.facade.CardUpdater;

import android.rpl.skillswallet.global.CardStatus;

import java.util.Date;
import java.util.List;

public class Card {

    public long CardID;
    public int schemeID;
    public String cardDataJSON;
    public String cardDataJSONSignature;
    public long cardDataLastUpdatedMilliSecs;
    public byte[] CardRenderFront;
    public byte[] CardRenderBack;
    public byte[] CardRenderAbstract;
    public long cardRenderLastUpdatedMilliSecs;
    public String SerialNumber;
    public String CardReadToken;
    public boolean isCardDataDirty;
    public boolean isPrimaryCard;

    private SchemeEnrolmentInfo schemeInfo;
    public String FullName;
    public Date ExpiryDate;
    public Date CreatedDate;
    public Date CancelledDate;

    public List<Applet> Applets;
    public CardStatus CardState;

    /**
     * Wraps the millisecond field; a field left at zero still gives a Date, never null.
     */
    public Date cardRenderLastUpdated() {
        return new Date(cardRenderLastUpdatedMilliSecs);
    }

    public Date getCardDataLastUpdated() {
        return new Date(cardDataLastUpdatedMilliSecs);
    }

    public Card(String SerialNumber) {
        this.SerialNumber = SerialNumber;
    }

    public Card() {
        // default constructor.
    }

    public String getSchemeFriendlyName() {
        SchemeEnrolmentInfo info = getSchemeInfo();

        // A missing enrolment and a missing name both become "", so callers never see null.
        if (info == null) {
            return "";
        } else {
            return info.friendlySchemeName != null
                    ? info.friendlySchemeName
                    : "";
        }
    }

    /**
     * May return null, so always do a null-check!
     */
    public SchemeEnrolmentInfo getSchemeInfo() {
        // Only non-null results are cached, so a missing enrolment is looked up again on each
        // call.
        if (schemeInfo == null) {
            schemeInfo = CardUpdater.SchemeEnrolmentDb.getSchemeEnrolmentInfo(this.schemeID);
        }

        return schemeInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof Card)) {
            return false;
        }

        // Other fields are ignored; throws if the other card's SerialNumber is null.
        return ((Card)other).SerialNumber.equals(this.SerialNumber);
    }
}
