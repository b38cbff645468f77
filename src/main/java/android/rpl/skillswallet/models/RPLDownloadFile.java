/*
 * File descriptor that implements Attachment by returning its two public fields.
 */
package android.rpl.skillswallet.models;

import app.wallet.core.common.Attachment;

public class RPLDownloadFile implements Attachment {

    public String fileid;
    public String filename;

    public RPLDownloadFile(String fileid, String filename) {
        this.fileid = fileid;
        this.filename = filename;
    }

    /**
     * The no-argument constructor leaves both fields null, so the getters return null until the
     * fields are set.
     */
    public RPLDownloadFile() {

    }


    @Override
    public String getFileid() {
        return fileid;
    }

    @Override
    public String getFilename() {
        return filename;
    }
}
