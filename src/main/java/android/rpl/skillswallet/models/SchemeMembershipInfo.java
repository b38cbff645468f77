/*
 * Scheme membership keyed by global scheme ID and member number, compared without regard to case;
 * joinDate plays no part.
 */
package android.rpl.skillswallet.models;

public class SchemeMembershipInfo {

    public String globalSchemeID;
    public String schemeMemberNumber;
    public String joinDate;

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof SchemeMembershipInfo)) {
            return false;
        }

        // Example: "abc" with "m1" equals "ABC" with "M1". Throws if either object has a null ID
        // or number.
        return ((SchemeMembershipInfo)other).globalSchemeID.toLowerCase().equals(this.globalSchemeID.toLowerCase()) && (((SchemeMembershipInfo)other).schemeMemberNumber.toLowerCase().equals((this.schemeMemberNumber.toLowerCase())));
    }

    @Override
    public int hashCode() {
        // Built from the same lower-cased fields as equals.
        return 31 * globalSchemeID.toLowerCase().hashCode() + schemeMemberNumber.toLowerCase().hashCode();
    }
}
