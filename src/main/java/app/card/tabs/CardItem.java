package app.card.tabs;

import android.rpl.skillswallet.models.RPLDownloadFile;

import java.util.Date;
import java.util.List;

/**
 * Common fields of the items returned by CardProvider.getQualifications().
 */
public abstract class CardItem {

    /** The title for the item. */
    public String title;

    /** The description of the above title. */
    public String description;

    public Date expiry;

    public boolean isCategoryHeading;

    public List<RPLDownloadFile> files;
}
