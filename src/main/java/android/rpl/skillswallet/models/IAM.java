/*
 * Plain in-app message record, including a read flag and timestamp.
 */
package android.rpl.skillswallet.models;

public class IAM {
    public String iamId;
    public String iamDataPayLoad;
    public long iamTimestamp;
    public String title;
    public String message;
    public boolean isRead;
}
