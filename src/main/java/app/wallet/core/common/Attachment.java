package app.wallet.core.common;

/**
 * A downloadable file, given by id and name.
 */
public interface Attachment {
    String getFileid();

    String getFilename();
}
