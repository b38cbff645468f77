/*
 * Three party roles, primary, secondary and third party, with no behaviour attached.
 */
package android.rpl.skillswallet.global;

public enum PartyType {
    Primary,
    Secondary,
    ThirdParty
}
