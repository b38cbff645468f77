package app.wallet.core.common;

import android.rpl.skillswallet.models.RPLDownloadFile;

import java.util.List;

/**
 * Implemented by the activity that hosts the attachment lists.
 */
public interface AttachmentActionListener {
    void downloadAttachment(String fileId, String fileName);

    void showAttachments(List<RPLDownloadFile> items);
}
