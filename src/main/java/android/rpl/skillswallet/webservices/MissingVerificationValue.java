/*
 * Describes one verification value to collect in the UI, with label, hint, data type and regex
 * check; instances sort ascending by displayOrder.
 */
package android.rpl.skillswallet.webservices;

public class MissingVerificationValue implements Comparable<MissingVerificationValue>  {
    public String name;
    public String uiLabel;
    public String dataType;
    public String regExValidation;
    public String regExErrorMessage;
    public String uiHint;
	public int displayOrder;

    /**
     * Compares with < and > rather than subtracting, so extreme displayOrder values cannot
     * overflow; for example, 2 against 5 gives -1, 5 against 2 gives 1, and equal orders give 0.
     */
    @Override
    public int compareTo(MissingVerificationValue mvv) {

        if (this.displayOrder > mvv.displayOrder)
        {
            return 1;
        }
        if (this.displayOrder < mvv.displayOrder)
        {
            return -1;
        }

        return 0;
    }
}
