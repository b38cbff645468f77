/*
 * Stand-in for the card SDK's CardDataException (uk.co.referencepoint smartcard SDK), which is not served here.
 * Thrown when card data cannot be turned into a CardData.
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

public class CardDataException extends Exception {
    public CardDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
