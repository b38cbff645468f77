/*
 * Pairs a card serial number with the reason it is unenrolled; UnenrolCardRequest holds a list of
 * these.
 */
package android.rpl.skillswallet.webservices;

public class CardToUnEnrol {

    /**
     * Leaves both fields null until they are assigned.
     */
    public CardToUnEnrol() {
    }

    public CardToUnEnrol(String serialNumber, enumCardUnenrolReason unenrolReason) {
        this.serialNumber = serialNumber;
        this.unenrolReason = unenrolReason;
    }

    public String serialNumber;
    public enumCardUnenrolReason unenrolReason;
}
