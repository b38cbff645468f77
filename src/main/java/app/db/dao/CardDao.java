package app.db.dao;

import app.database.HceDatabaseHelper;
import app.cards.util.DateUtils2;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.webservices.CardToUnEnrol;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Card data access object.
 */
public class CardDao {
    private SQLiteDatabase database;

    /**
     * Creates a new card data access object.
     * @param database the database
     */
    public CardDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Reads a card row into a card instance.<br>
     * No SQL check is performed on the validity of the command.
     * @param cursor the cursor pointing to the next card to read
     * @param showRender shows any card renders were found
     * @param showJSON shows any card JSON and signature were found
     * @return the populated card
     */
    private Card readCard(Cursor cursor, boolean showRender, boolean showJSON) {
        Card card = new Card();
        card.CardID = cursor.getLong(cursor.getColumnIndex("_id"));
        card.schemeID = cursor.getInt(cursor.getColumnIndex("schemeID"));
        card.SerialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
        card.CardReadToken = cursor.getString(cursor.getColumnIndex("CardReadToken"));
        card.FullName = cursor.getString(cursor.getColumnIndex("FullName"));
        card.isPrimaryCard = cursor.getInt(cursor.getColumnIndex("IsPrimary")) == 1;
        card.isCardDataDirty = cursor.getInt(cursor.getColumnIndex("IsCardDataDirty")) == 1;
        // State holds the CardStatus ordinal, so the order of the enum constants must not change
        // once rows exist.
        card.CardState = CardStatus.values()[cursor.getInt(cursor.getColumnIndex("State"))];
        // Dates are stored as epoch milliseconds.
        card.CreatedDate = new Date(cursor.getLong(cursor.getColumnIndex("CreatedUpdated")));
        card.cardDataLastUpdatedMilliSecs = cursor.getLong(cursor.getColumnIndex("CardDataLastUpdated"));
        card.cardRenderLastUpdatedMilliSecs = cursor.getLong(cursor.getColumnIndex("CardRenderLastUpdated"));
        card.ExpiryDate = new Date(cursor.getLong(cursor.getColumnIndex("ExpiryDate")));

        // insertCard leaves CancelledDate unset when there is no cancellation. A value of 0 or
        // below is read back as not cancelled, and CancelledDate stays null.
        long cancelledDateMilliSecs = cursor.getLong(cursor.getColumnIndex("CancelledDate"));
        if (cancelledDateMilliSecs > 0) {
            card.CancelledDate = new Date(cancelledDateMilliSecs);
        }
        // Render and JSON columns are read only when asked for. The cursor's projection must then
        // contain them, which callers ensure by passing the same flags to cardProjectionArray.
        if (showRender) {
            card.CardRenderFront = cursor.getBlob(cursor.getColumnIndex("CardRenderFrontBytes"));
            card.CardRenderBack = cursor.getBlob(cursor.getColumnIndex("CardRenderRearBytes"));
            card.CardRenderAbstract = cursor.getBlob(cursor.getColumnIndex("CardRenderAbstractBytes"));
        }
        if (showJSON) {
            card.cardDataJSON = cursor.getString(cursor.getColumnIndex("CardDataJSON"));
            card.cardDataJSONSignature = cursor.getString(cursor.getColumnIndex("CardDataJSONSignature"));
        }
        return card;
    }

    /**
     * Reads a basic card row into a card instance.<br>
     * No SQL check is performed on the validity of the command.
     * @param cursor the cursor pointing to the next card to read
     * @param showRender shows any card renders were found
     * @return the populated card
     */
    private Card readCardBasic(Cursor cursor, boolean showRender) {
        // Never reads the JSON or signature columns, so the projection does not need them.
        return readCard(cursor, showRender, false);
    }

    /**
     * Reads a full card row into a card instance.<br>
     * No SQL check is performed on the validity of the command.
     * @param cursor the cursor pointing to the next card to read
     * @param showRender shows any card renders were found
     * @param showJSON shows any card JSON and signature were found
     * @return the populated card
     */
    private Card readCardFull(Cursor cursor, boolean showRender, boolean showJSON) {
        return readCard(cursor, showRender, showJSON);
    }

    /**
     * Reads an unenrol request row into a card to unenrol.<br>
     * No SQL check is performed on the validity of the command.
     * @param cursor the cursor pointing to the next request to read
     * @return the populated unenrol request
     */
    private CardToUnEnrol readUnenrolRequest(Cursor cursor) {
        CardToUnEnrol ctoe = new CardToUnEnrol();
        ctoe.serialNumber = cursor.getString(cursor.getColumnIndex("SerialNumber"));
        // Reason holds the enumCardUnenrolReason ordinal. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        ctoe.unenrolReason = enumCardUnenrolReason.values()[cursor.getInt(cursor.getColumnIndex("Reason"))];
        return ctoe;
    }

    /**
     * Saves a new 'card' record into the database.<br>
     * The following column values are set:<br>
     * isprimary = 0 ...<br>
     * state = active ...<br>
     * isCardDataDirty = 0 ...<br>
     * createdupdated - current timestamp.
     * @param serialNumber the card serial number
     * @param schemeID the scheme ID
     * @param CardRenderFront the front render
     * @param CardRenderBack the back render
     * @param CardRenderAbstract the abstract render
     * @param cardExpiryDate card expiry date
     * @param cardCancelledDate cancelled date {@code null} means that the card is not cancelled
     * @param cardReadToken the card read token for reading the contents of the card
     * @param fullname the full cardholder name
     * @param cardDataJSON the card data in JSON format
     * @param cardDataJSONSignature the card data signature
     * @param cardDataLastUpdatedMilliSecs the datetime in milliseconds of the server's card.lastupdated
     * @return the new id of the card, 0 means that no row was inserted
     * @throws SQLException
     */
    public long insertCard
        (String serialNumber, 
         int schemeID, 
         byte[] CardRenderFront, 
         byte[] CardRenderBack, 
         byte[] CardRenderAbstract,
         Date cardExpiryDate, 
         Date cardCancelledDate,
         String cardReadToken, 
         String fullname, 
         String cardDataJSON, 
         String cardDataJSONSignature, 
         long cardDataLastUpdatedMilliSecs) throws SQLException {
        // Set values to insert
        ContentValues cv = new ContentValues();
        cv.put("SerialNumber", serialNumber);
        cv.put("schemeID", schemeID);
        cv.put("IsPrimary", 0);
        // Every new card starts ACTIVE and not primary, and making it primary is left to a later
        // update.
        cv.put("State", CardStatus.ACTIVE.ordinal());// Default state is ACTIVE
        cv.put("CardReadToken", cardReadToken);

        cv.put("CardDataJSON", cardDataJSON);
        cv.put("CardDataJSONSignature", cardDataJSONSignature);

        cv.put("FullName", fullname);

        cv.put("CardRenderFrontBytes", CardRenderFront);
        cv.put("CardRenderRearBytes", CardRenderBack);
        cv.put("CardRenderAbstractBytes", CardRenderAbstract);

        cv.put("ExpiryDate", DateUtils2.toMillis(cardExpiryDate));

        // Not all cards have a cancelled date
        if (cardCancelledDate != null) {
            cv.put("CancelledDate", DateUtils2.toMillis(cardCancelledDate));
        }
        
        cv.put("CardDataLastUpdated", cardDataLastUpdatedMilliSecs);
        // The renders are stored with this insert, so their timestamp is the insert time.
        cv.put("CardRenderLastUpdated", DateUtils2.nowMillis());
        cv.put("IsCardDataDirty", 0); // Defaults to false
        // getActiveCards sorts on this column, newest first.
        cv.put("CreatedUpdated", System.currentTimeMillis());
        long insertId = database.insertOrThrow("Card", null, cv);
        // A key below 1 means that no row was inserted
        if(insertId < 1) {
            return 0;
        }
        return insertId;
    }

    /**
     * Inserts a card to unenrol request into the database.
     * @param serialNumber serial number of the card
     * @param reason the reason for requesting that this card is unenrolled from this wallet
     */
    public void insertUnenrolRequest(String serialNumber, enumCardUnenrolReason reason) {
        ContentValues cv = new ContentValues();
        cv.put("SerialNumber", serialNumber);
        // A null reason throws NullPointerException before anything is inserted.
        cv.put("Reason", reason.ordinal());
        database.insertOrThrow("UnenrolRequest", null, cv);
    }

    /**
     * Delete the card e.g. if enrolment fails.
     * @param cardID the card id
     */
    public void deleteCard(long cardID) {
        String[] whereArgs = { String.valueOf(cardID) };
        // Only the Card row is deleted here. Applet rows are removed separately through
        // AppletDao.deleteByCardId.
        database.delete("Card", "_id = ?", whereArgs);
    }

    /**
     * Clears all unenrol requests.
     */
    public void clearUnenrolRequests() {
        database.execSQL("DELETE FROM UnenrolRequest");
    }

    /**
     * Checks if this database contains a card with a specific serial number.
     * @param serialNumber card serial number
     * @return whether this database contains the card
     */
    public boolean hasCardWithSerial(String serialNumber) {
        String selection = "SerialNumber= ?";
        // Projection, Selection - is the after WHERE clause, Selection arguments, GroupBY - used for aggregate, Having, Orderby
        Cursor cursor = database.query("Card", new String[] { "_id" }, selection, new String[] { String.valueOf(serialNumber) }, null, null, null);
        boolean hasCard = cursor.moveToFirst();
        cursor.close();
        return hasCard;
    }

    /**
     * Checks if the card is going to be removed from the wallet.
     * @param serialNumber the serial number of the card being checked
     * @return if the card is enqueued for removal
     */
    public boolean hasUnenrolRequest(String serialNumber) {
        // A null or empty serial returns false without querying.
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }

        String selection = "SerialNumber= ?";
        // Projection, Selection - is the after WHERE clause, Selection arguments, GroupBY - used for aggregate, Having, Orderby
        Cursor cursor = database.query("UnenrolRequest", new String[] { "_id" }, selection, new String[] { serialNumber }, null, null, null);
        boolean requestFound = cursor.moveToFirst();
        cursor.close();
        return requestFound;
    }

    /**
     * Gets a card instance for the specified card ID. <br>
     * Use activeOnly to locate a card to be used for an enrolment or emulation.
     * @param cardID the ID of the card
     * @param showRender whether to calculate renders
     * @param showJSON takes into consideration the card JSON and signature
     * @param activeOnly only return active card
     * @return instance
     */
    public Card getCardById(long cardID, boolean showRender, boolean showJSON, boolean activeOnly) {
        // cardID is a long, so the text formatted into the WHERE clause holds only digits and an
        // optional sign.
        String selection = "_id = '" + String.valueOf(cardID) + "'";
        if (activeOnly) {
            // With activeOnly, a card in any other state comes back as null, just as if it did not
            // exist.
            selection += " AND State=" + CardStatus.ACTIVE.ordinal();
        }

        // Projection, Selection - is the after WHERE clause, Selection arguments, GroupBY - used for aggregate, Having, Orderby
        Cursor cursor = database.query("Card", HceDatabaseHelper.cardProjectionArray(showRender, showJSON), selection, null, null, null, null);

        Card card = null;
        // _id is the row key, so at most one row matches.
        if (cursor.moveToFirst()) {
            card = readCardFull(cursor, showRender, showJSON);
        }
        cursor.close();
        return card;
    }

    /**
     * Gets the first card instance for the specified serial number. <br>
     * Use activeOnly to locate a card to be used for an enrolment or emulation.
     * @param serialNumber the serial number if the card to locate
     * @param showRender whether to calculate renders
     * @param showJSON takes into consideration the card JSON and signature
     * @param activeOnly whether to filter on active cards - used when wanting to locate a single card for enrolment or emulation
     * @return card found or {@code null}
     */
    public Card getCardBySerial(String serialNumber, boolean showRender, boolean showJSON, boolean activeOnly) {
        String selection = "SerialNumber = ?";
        if (activeOnly) {
            selection += "AND State=" + CardStatus.ACTIVE.ordinal();
        }

        // Projection, Selection - is the after WHERE clause, Selection arguments, GroupBY - used for aggregate, Having, Orderby
        Cursor cursor = database.query("Card", HceDatabaseHelper.cardProjectionArray(showRender, showJSON), selection, new String[] { String.valueOf(serialNumber) }, null, null, null);

        Card card = null;
        // There is no ORDER BY, so if several cards share the serial, which one is returned is not
        // defined.
        if (cursor.moveToFirst()) {
            card = readCardFull(cursor, showRender, showJSON);
        }
        cursor.close();
        return card;
    }

    /**
     * Returns the total number of active cards.
     * @return total number of active cards
     */
    public long countActiveCards() {
        String sql = "select count(*) from Card where State=" + CardStatus.ACTIVE.ordinal();
        SQLiteStatement statement = database.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Returns a populated list of all the active card information or for active cards given a scheme ID.
     * @param showRender obtain serialized image
     * @param schemeFilterID pass a value for this parameter to only obtain cards for this scheme
     * @return a populated list of cards
     */
    public ArrayList<Card> getActiveCards(boolean showRender, Long schemeFilterID) {
        ArrayList<Card> cardList = new ArrayList<Card>();
        String[] selectionArgs = null;
        String selection = "State=?";
        if (schemeFilterID != null) {
            selection = selection + " AND schemeID=?";
            // Arguments bind to the ? marks in order: the state first, then the scheme. Both must
            // be strings.
            selectionArgs = new String[] { Integer.toString(CardStatus.ACTIVE.ordinal()), Long.toString(schemeFilterID) };
        } else {
            selectionArgs = new String[] { Integer.toString(CardStatus.ACTIVE.ordinal()) };
        }

        // Projection, Selection (is the SQL statement after WHERE),
        // Selection arguments referenced by the ? (NOTE these must be strings so convert as necessary)
        // GroupBy - used for aggregate, Having, Orderby
        Cursor cursor = database.query(
                        "Card",
                        HceDatabaseHelper.cardProjectionArray(true, false), // RENDER, NO JSON
                        selection, // Selection (SQL after WHERE)
                        selectionArgs, // Replace any ? in the selection with this arguments array
                        null, // GroupBy
                        null, // Having
                        "CreatedUpdated DESC"); // Order by
        // On an empty cursor this returns false, and getCount is 0, so the loop does not run.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            cardList.add(readCardBasic(cursor, showRender));
            cursor.moveToNext();
        }

        // Close cursor
        cursor.close();
        return cardList;
    }

    /**
     * Returns a populated list of all the deactivated card information.
     * @return a populated list of cards
     */
    public ArrayList<Card> getInactiveCards() {
        ArrayList<Card> cardList = new ArrayList<Card>();

        // These five states are the ones that count as inactive. ACTIVE and any state not listed
        // are excluded, so a new CardStatus needs a decision here.
        String[] args = new String[] {
            Integer.toString(CardStatus.DEACTIVATED_ON_SERVER.ordinal()),
            Integer.toString(CardStatus.TRANSFERRED_TO_ANOTHER_DEVICE.ordinal()),
            Integer.toString(CardStatus.CANCELLED_RETENTION_EXCEEDED.ordinal()),
            Integer.toString(CardStatus.EXPIRY_RETENTION_EXCEEDED.ordinal()), 
            Integer.toString(CardStatus.CARD_MISSING_FROM_MANIFEST.ordinal())
        };

        // The placeholder count must equal args.length. For example, five states need
        // placeholders(5) to give "?,?,?,?,?".
        String where = "SELECT " + HceDatabaseHelper.buildCardProjection(null, false, false) + " FROM Card WHERE State IN (" + placeholders(5) + ")";

        Cursor cursor = database.rawQuery(where, args);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            cardList.add(readCardBasic(cursor, false));
            cursor.moveToNext();
        }

        // Close cursor
        cursor.close();
        return cardList;
    }

    /**
     * Calculates a placeholder list to use with a SQL IN clause.<br>
     * For example call {@code placeholders(3)} to generate a string of "?,?,?".
     * @param len number of placeholders
     * @return a generated string of placeholders
     */
    String placeholders(int len) {
        // A count of 0 would produce "IN ()", so it is rejected with an exception instead.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } 
        
        // n placeholders need 2n-1 characters. For example, 3 gives "?,?,?", which is 5
        // characters.
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Returns the currently selected primary card or {@code null} if there is no primary card selected.
     * @param showRender whether to display the renders
     * @param showJSON whether to display the json and signature
     * @return the primary card
     */
    public Card getPrimaryCard(boolean showRender, boolean showJSON) {
        // If more than one row has IsPrimary = 1, the first row returned is used. Nothing here
        // clears the flag on other cards.
        String whereClause = "IsPrimary = 1";

        // Projection, Selection (is the SQL statement after WHERE),
        // Selection arguments referenced by the ? (NOTE these must be strings so convert as necessary)
        // GroupBy - used for aggregate, Having, Orderby
        Cursor cursor = database.query("Card", HceDatabaseHelper.cardProjectionArray(showRender, showJSON), whereClause, null, null, null, null);
        Card card = null;
        if (cursor.moveToFirst()) {
            card = readCardFull(cursor, showRender, showJSON);
        }

        cursor.close();// This closes the cursor but doesnt do a close to the database
        return card;
    }

    /**
     * Gets all the cards for a specific scheme.
     * @param schemeID the scheme id
     * @return list of cards
     */
    public ArrayList<Card> getCardsByScheme(long schemeID) {
        ArrayList<Card> cardList = new ArrayList<Card>();
        // schemeID is a long, so the quoted literal holds only digits. Cards in every state are
        // returned.
        String selection = "schemeID = '" + String.valueOf(schemeID) + "'";

        // Projection, Selection (is the SQL statement after WHERE),
        // Selection arguments referenced by the ? (NOTE these must be strings so convert as necessary)
        // GroupBy - used for aggregate, Having, Orderby
        Cursor cursor = database.query("Card", HceDatabaseHelper.cardProjectionArray(false, false), selection, null, null, null, null);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            cardList.add(readCardBasic(cursor, false));
            cursor.moveToNext();
        }

        // Close cursor
        cursor.close();
        return cardList;
    }

    /**
     * Gets all the unenrol requests.
     * @return unenrol requests or empty list
     */
    public ArrayList<CardToUnEnrol> getUnenrolRequests() {
        ArrayList<CardToUnEnrol> requestList = new ArrayList<CardToUnEnrol>();
        String sql = "SELECT * FROM UnenrolRequest";
        Cursor cursor = database.rawQuery(sql, null);
        // On an empty table the loop runs zero times, and the empty list is returned.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            requestList.add(readUnenrolRequest(cursor));
            cursor.moveToNext();
        }

        // Close cursor
        cursor.close();
        return requestList;
    }

    /**
     * Sets the state of a card.
     * @param cardID the id of the card to update
     * @param cardState the new state
     */
    public void setCardState(long cardID, CardStatus cardState) {
        ContentValues cv = new ContentValues();
        // The state is stored as the ordinal that readCard maps back through CardStatus.values().
        cv.put("State", cardState.ordinal());
        String[] whereArgs = { String.valueOf(cardID) };
        database.update("Card", cv, "_id = ?", whereArgs);
    }

    /**
     * Sets whether the card data is updated.
     * @param cardID the id of the card
     * @param isCardDirty updated status
     */
    public void setCardDataDirty(long cardID, boolean isCardDirty) {
        ContentValues cv = new ContentValues();
        cv.put("IsCardDataDirty", isCardDirty ? 1 : 0);
        String[] whereArgs = { String.valueOf(cardID) };
        database.update("Card", cv, "_id = ?", whereArgs);
    }

    /**
     * Updates a card's data
     * @param card card to update
     */
    public void updateCard(Card card) {
        ContentValues cv = new ContentValues();
        cv.put("CardDataLastUpdated", card.cardDataLastUpdatedMilliSecs);
        cv.put("CardRenderLastUpdated", card.cardRenderLastUpdatedMilliSecs);
        cv.put("CardReadToken", card.CardReadToken);
        // ExpiryDate must be set on the card, or getTime throws NullPointerException.
        cv.put("ExpiryDate", card.ExpiryDate.getTime());

        // A null CancelledDate leaves the stored column as it was, so this update never clears a
        // cancellation.
        if (card.CancelledDate != null) {
            cv.put("CancelledDate", card.CancelledDate.getTime());
        }
        // The abstract render is not written here and keeps its stored value. updateCardRenders
        // writes all three renders.
        cv.put("CardRenderFrontBytes", card.CardRenderFront);
        cv.put("CardRenderRearBytes", card.CardRenderBack);
        cv.put("CardDataJSON", card.cardDataJSON);
        cv.put("CardDataJSONSignature", card.cardDataJSONSignature);
        
        // Saving fresh server data marks the card as not dirty.
        cv.put("IsCardDataDirty", false);
        String[] whereArgs = { String.valueOf(card.CardID) };
        database.update("Card", cv, "_id = ?", whereArgs);
        
    }

    /**
     * Updates a card's renders
     * @param cardID unique ID of the card to update
     * @param CardRenderFront front render
     * @param CardRenderRear rear render
     * @param CardRenderAbstract abstract render
     */
    public void updateCardRenders(long cardID, byte[] CardRenderFront, byte[] CardRenderRear, byte[] CardRenderAbstract) {
        ContentValues cv = new ContentValues();
        // The render timestamp is always set to now, whatever the renders contain.
        cv.put("CardRenderLastUpdated", DateUtils2.nowMillis());
        cv.put("CardRenderFrontBytes", CardRenderFront);
        cv.put("CardRenderRearBytes", CardRenderRear);
        cv.put("CardRenderAbstractBytes", CardRenderAbstract);
  
        String[] whereArgs = { String.valueOf(cardID) };
        database.update("Card", cv, "_id = ?", whereArgs);
    }    
}
