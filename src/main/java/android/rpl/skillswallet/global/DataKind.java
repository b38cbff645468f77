/*
 * Distinguishes XML data from image data; the enum carries no behaviour.
 */
package android.rpl.skillswallet.global;

public enum DataKind {
    XMLData,
    ImageData
}
