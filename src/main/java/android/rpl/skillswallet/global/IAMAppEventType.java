/*
 * Kinds of in-app message event that an IAMStat records.
 */
package android.rpl.skillswallet.global;

public enum IAMAppEventType {
    Delivered,
    Read,
    Deleted,
    ButtonClick,
    AttachmentClick
}
