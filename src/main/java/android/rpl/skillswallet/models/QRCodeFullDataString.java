/*
 * Wrapper that prime serializes around the encrypted text; the constructor fixes vr at "2.0".
 */
package android.rpl.skillswallet.models;

public class QRCodeFullDataString {
    public String si;
    public String vr;
    public String dt;

    public QRCodeFullDataString(String si, String dt) {
        this.si = si;
        this.vr = "2.0";
        this.dt = dt;
    }
}
