/*
 * Region scheme entry that holds only a prefix string.
 */
package android.rpl.skillswallet.webservices;

public class RegionScheme {
    public String prefix;
}
