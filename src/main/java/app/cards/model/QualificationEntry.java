package app.cards.model;

import app.card.tabs.CardItem;

import android.rpl.skillswallet.models.RPLDownloadFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.metadata.cscs.CSCSQualificationFile;

/**
 * Data item for displaying a qualification entry list item.
 * Each entry displays a qualification name and its expiry date. Optionally it also holds a list of
 * files (i.e. qualification certificates) associated to the qualification.
 */
public class QualificationEntry extends CardItem {

    /**
     * Name, expiry and category go to the inherited title, expiry and description fields; a
     * category heading passes nulls for these and sets isSubheading.
     */
    public QualificationEntry(String name, Date expiryDate, List<CSCSQualificationFile> files, String category, boolean isSubheading) {

        title = name;
        expiry  = expiryDate;
        description = category;
        isCategoryHeading = isSubheading;

        // Created before the null check, so files is never null: an entry without files holds an
        // empty list.
        this.files = new ArrayList<>();
        if (files == null) {
            return; // no files
        }

        // Sort the card entries by ascending name (case insensitive)
        Collections.sort(files, (lhs, rhs) -> lhs.FileName.toLowerCase().compareTo(rhs.FileName.toLowerCase()));

        // The sort above reorders the caller's list in place; files are copied in that name order.
        for( CSCSQualificationFile file : files ) {
            this.files.add(new RPLDownloadFile(file.FileId, file.FileName));
        }
    }
}
