/*
 * Stand-in for the card SDK's ICardInfo (uk.co.referencepoint smartcard SDK), which is not served here.
 * The typed card info a metadata handler reads from the card XML.
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

import java.util.Date;

public interface ICardInfo {
    /** The expiry date, or null when it is empty or not a dd/MM/yyyy date. */
    Date getExpiryDate();

    /** The cancelled date, or null when it is empty (not cancelled) or not a dd/MM/yyyy date. */
    Date getCancelledDate();

    String getFullName();
}
