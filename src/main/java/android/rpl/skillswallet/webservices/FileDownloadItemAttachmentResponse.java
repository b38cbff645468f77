/*
 * Adds nothing to FileDownloadResponse; it only gives attachment downloads their own type.
 */
package android.rpl.skillswallet.webservices;

public class FileDownloadItemAttachmentResponse extends FileDownloadResponse {
}
