package app.cards.model;

import app.card.tabs.CardDetails;
import app.card.tabs.CardItem;
import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.error.ResponseException;
import app.storage.facade.CardUpdater;

import android.rpl.skillswallet.global.SchemeCategory;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.Scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.CardDataException;
import uk.co.referencepoint.android.smartcard.sdk.common.CustomField;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;
import uk.co.referencepoint.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import uk.co.referencepoint.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.referencepoint.android.smartcard.sdk.metadata.cscs.CSCSQualification;
import uk.co.referencepoint.android.smartcard.sdk.metadata.skillguard.SkillGuardCardInfo;
import uk.co.referencepoint.android.smartcard.sdk.metadata.skillguard.SkillGuardMetadata;

/**
 * Converts a DB Card entity and related Scheme data into SDK metadata and app display objects.
 */
public class CardMapper {

    /**
     * Returns the SDK metadata handler for the metadata type of the given scheme.
     */
    public static IMetadata getMetadata(long schemeId) throws ResponseException {
        // Throws ResponseException when the scheme is not in the local db or its metadataID names
        // no SchemeCategory.
        SchemeCategory metadataType = getMetadataType(schemeId);
        return createMetadata(metadataType);
    }

    /**
     * Maps a DB card to its display details, or returns null if the card, its scheme or its data is missing.
     */
    public static CardDetails mapCard(Card card) throws ResponseException, CardDataException {
        // Returns null rather than throwing for a null card, a missing scheme, a null msSchemeID
        // or card data that could not be built.
        if (card == null) {
            return null;
        }

        // Checked here so a missing scheme gives null; getMetadataType would throw for the same
        // case.
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(card.schemeID);
        if (scheme == null || scheme.msSchemeID == null) {
            return null;
        }

        // The handler is created before card data is read, so an unhandled type throws without
        // touching the card.
        SchemeCategory metadataType = getMetadataType(card.schemeID);
        IMetadata metadata = createMetadata(metadataType);

        // getCardData returns null both when the card is missing and when its transform throws, so
        // either case ends as null here.
        CardData cardData = CardUtils.getCardData(card.CardID, scheme.msSchemeID);
        if (cardData == null) {
            return null;
        }

        // The cases must match createMetadata: the cast on each branch depends on the handler type
        // created for that category. UNIVERSAL uses the CSCS path.
        switch(metadataType) {
            case UNIVERSAL:
            case CSCS:
                return mapCscsCard((CSCSCardInfo)metadata.getCardInfo(cardData));
            case SKILLGUARD:
                return mapSkillGuardCard((SkillGuardCardInfo)metadata.getCardInfo(cardData));
            default:
                // Any type createMetadata rejects has already thrown at the call above, so this is
                // reached only if the two switches drift apart.
                throw new ResponseException("MetaDataComponent [" + metadataType.toString() + "] is not handled in the code.");
        }
    }

    /**
     * Creates metadata.
     */
    private static IMetadata createMetadata(SchemeCategory metadataType) throws ResponseException {
        // Keep this case list in step with the switch in mapCard.
        switch(metadataType) {
            case UNIVERSAL:
            case CSCS:
                return new CSCSMetadata();
            case SKILLGUARD:
                return new SkillGuardMetadata();
            default:
                throw new ResponseException("MetaDataComponent [" + metadataType.toString() + "] is not handled in the code.");
        }
    }

    /**
     * Returns the metadata type for the given scheme.
     */
    private static SchemeCategory getMetadataType(long schemeId) throws ResponseException {
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(schemeId);
        if (scheme == null) {
            throw new ResponseException("Scheme not found in local db.");
        }
        SchemeCategory metadataType;
        try {
            // valueOf needs the exact, case-sensitive constant name; an unknown name or a null
            // metadataID both throw and are rethrown below.
            metadataType = SchemeCategory.valueOf(scheme.metadataID);
        }
        catch(Exception ex) {
            throw new ResponseException("MetaDataID [" + scheme.metadataID + "] stored for scheme [" + scheme.globalSchemeID +
                    "] is not recognised.");
        }
        return metadataType;
    }

    /**
     * Maps card info from the SDK domain objects to the app representation.
     */
    private static CardDetails mapCscsCard(CSCSCardInfo cscsCardInfo) {
        CardDetails displayData = new CardDisplayData();

        // Only the title gets an empty-string default; the other fields are copied as they are and
        // may be null.
        displayData.setTitle(cscsCardInfo.title != null ? cscsCardInfo.title : "");
        displayData.firstName = cscsCardInfo.firstName;
        displayData.surname = cscsCardInfo.surname;
        displayData.issuedBy = cscsCardInfo.issuedBy;
        displayData.expiryDate = cscsCardInfo.expiryDate;
        displayData.issuedDate = cscsCardInfo.printDate;
        displayData.registrationNo = cscsCardInfo.cscsRegNo;
        displayData.serialNo = cscsCardInfo.serialNo;
        displayData.type = cscsCardInfo.type;
        displayData.foil = cscsCardInfo.foil;
        displayData.top = cscsCardInfo.top;
        displayData.bottom = cscsCardInfo.bottom;
        // With no qualifications from the SDK, the field keeps its CardDetails default.
        if (cscsCardInfo.cscsQualifications != null)
            displayData.qualifications = groupQualifications(cscsCardInfo.cscsQualifications);
        displayData.customFields = cscsCardInfo.getCustomFields();

        return displayData;
    }

    /**
     * Maps skill guard card info from SDK domain objects to the app representation.
     */
    private static CardDetails mapSkillGuardCard(SkillGuardCardInfo skillGuardCardInfo) {
        CardDetails displayData = new CardDisplayData();

        displayData.firstName = skillGuardCardInfo.firstName;
        displayData.surname = skillGuardCardInfo.surname;
        displayData.expiryDate = skillGuardCardInfo.expiryDate;
        // Expiry is replaced by its "dd MMM yyyy" form, e.g. "05 Mar 2024".
        displayData.expiryDate = DateUtils2.formatDate(displayData.expiryDate, "dd MMM yyyy");
        displayData.registrationNo = skillGuardCardInfo.skillSafeNo;
        displayData.serialNo = skillGuardCardInfo.serialNo;
        displayData.type = skillGuardCardInfo.type;
        // SkillGuard cards show no qualifications; an empty list keeps the field non-null.
        displayData.qualifications = new ArrayList<>();

        displayData.customFields = skillGuardCardInfo.getCustomFields();
        // Every custom field value is passed through the date formatter, not just date fields;
        // getCustomFields must not return null here.
        for(CustomField field : displayData.customFields) {
            field.value = DateUtils2.formatDate(field.value, "dd MMM yyyy");
        }

        return displayData;
    }

    /**
     * Creates grouped entries for qualifications: un-categorised entries first, then a heading
     * followed by its entries for each category.
     */
    public static ArrayList<CardItem> groupQualifications(List<CSCSQualification> cscsQualifications) {
        // Rebuild the card entry list contents.
        ArrayList<CardItem> cardItems = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (cscsQualifications == null || cscsQualifications.size() == 0) {
            return cardItems;
        }

        // First off, build the list of unique categories and check if there are any un-categorised entries
        ArrayList<String> categories = new ArrayList<String>();
        boolean hasUncategorisedEntries = false;

        for( CSCSQualification qualification : cscsQualifications ) {
            // Null and empty categories both count as un-categorised.
            if (qualification.Category == null || qualification.Category.length() == 0) {
                hasUncategorisedEntries = true;
            }
            else {
                // Duplicates are removed by exact equals, so "Plant" and "plant" become two
                // headings.
                if (!categories.contains(qualification.Category)) {
                    categories.add(qualification.Category);
                }
            }
        }

        // If there are no categories then just rebuild the list from all the qualifications
        if (categories.size() == 0) {
            // Sort the card entries by ascending name (case insensitive)
            Collections.sort(cscsQualifications, (lhs, rhs) -> {
                // Null titles sort after all named ones. The sort reorders the caller's list in
                // place.
                if (lhs.Title != null && rhs.Title != null) {
                    return lhs.Title.compareToIgnoreCase(rhs.Title);
                }
                else {
                    return rhs.Title == null ? -1 : 1;
                }
            });

            // Add this flat list and exit
            for( CSCSQualification qualification : cscsQualifications) {
                cardItems.add(new QualificationEntry(qualification.GetTitle(), qualification.ExpiryDate, qualification.cscsQualificationFiles,  qualification.Category, false));
            }

            return cardItems;
        }

        // Sort the categories into ascending order alphabetically (case insensitive)
        Collections.sort(categories, (lhs, rhs) -> {
            // Nulls never reach this list (see the category check above), so only the first branch
            // runs.
            if (lhs != null && rhs != null) {
                return lhs.compareToIgnoreCase(rhs);
            }
            else {
                return rhs == null ? -1 : 1;
            }
        });

        // Add all the un-categorised entries then add the categorised subheadings and entries
        if (hasUncategorisedEntries) {
            // Un-categorised entries come before any heading. Example: A (none), B ("Safety"), C
            // ("Plant") gives A, Plant, C, Safety, B.
            addQualifications(cardItems, cscsQualifications, null);
        }

        for(String category : categories) {
            // We add the category heading marking it as a section header. Only use the description
            // and isSubheading flags.
            cardItems.add(new QualificationEntry(null, null, null, category, true));
            // The entries for a category must follow its heading, since only the heading marks the
            // section.
            addQualifications(cardItems, cscsQualifications, category);
        }

        return cardItems;
    }


    /**
     * Add card qualification entries to the card. If category is null then this will add un-categorised
     * entries else it will add entries belonging to that specific category.
     */
    private static void addQualifications( ArrayList<CardItem> entries, List<CSCSQualification> cscsQualifications, String category ) {

        // Create a filtered and sorted list of qualifications
        ArrayList<CSCSQualification> filtered = new ArrayList<>();

        // Every call scans the whole list, so grouping costs categories times qualifications. A
        // category match uses exact, case-sensitive equals.
        for (CSCSQualification qualification : cscsQualifications) {
            // if either the qualification category or category is null (an empty qualification
            // category counts as null) but the other is not then it doesn't match.
            if ((category != null || (qualification.Category != null && qualification.Category.length() > 0)) &&
                    (qualification.Category == null || !qualification.Category.equals(category))) {
                continue; // no match here
            }

            // Category matches. Add the qualification to the list.
            filtered.add(qualification);
        }

        // If we have any then sort and display them
        if (filtered.size() > 0) {

            // Sort the entries now by name
            Collections.sort(filtered, (lhs, rhs)->{
                // Same ordering as the flat list: case-insensitive by title, null titles last.
                if (lhs.Title != null && rhs.Title != null) {
                    return lhs.Title.compareToIgnoreCase(rhs.Title);
                }
                else {
                    return rhs.Title == null ? -1 : 1;
                }
            });

            for( CSCSQualification qualification : filtered) {
                // Appended after whatever the list already holds, so the call order sets the
                // section order.
                entries.add(new QualificationEntry(qualification.GetTitle(), qualification.ExpiryDate, qualification.cscsQualificationFiles, qualification.Category, false));
            }
        }
    }
}
