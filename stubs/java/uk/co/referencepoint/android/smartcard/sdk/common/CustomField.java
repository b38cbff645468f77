/*
 * Stand-in for the card SDK's CustomField (uk.co.referencepoint smartcard SDK), which is not served here.
 * A labelled value from a <field name=".." value=".."/> element of the card XML.
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

public class CustomField {
    public String name;
    public String value;

    public CustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
