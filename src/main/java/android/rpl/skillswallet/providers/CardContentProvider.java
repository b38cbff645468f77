/*
 * Serves the wallet's cards to other apps as a read-only cursor. query first makes sure the card
 * store answers and holds at least one card, waiting once if it is still starting up. It then
 * checks that the user is authorised before queryCards builds one row per card. The selection
 * string is read as a global scheme id that narrows the rows to that scheme's physical cards, and
 * an empty selection returns every card. Insert, update and delete change nothing.
 */
package android.rpl.skillswallet.providers;

import app.storage.facade.CardUpdater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.QRCodeCardReadContent;
import android.rpl.skillswallet.models.Scheme;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class CardContentProvider extends ContentProvider {

    /**
     * Column order must match the rowData indexes filled in queryCards: index 0 is the position
     * and index 4 the QR content.
     */
    private static String[] columns = new String[]{
        "_id", "card-image", "serial-number", "schemeNumber", "qrcode"
    };

    private MatrixCursor createEmptyCursor() {
        return new MatrixCursor(columns);
    }

    private String buildQrContent(Card card) {
        QRCodeCardReadContent qr = new QRCodeCardReadContent(card);
        return qr.prime(card.schemeID);
    }

    private MatrixCursor queryCards(String selection) {
        MatrixCursor cursor = createEmptyCursor();
        List<Card> cards;
        Object[] rowData = new Object[5];
        int counter = 0;

        // TextUtils.isEmpty treats null and an empty string alike, so both list all cards.
        if (TextUtils.isEmpty(selection)) {
            cards = CardUpdater.CardDb.getCards(true);
        } else {
            Scheme scheme = CardUpdater.SchemeDb.getSchemeByGlobalId(selection);
            // An unknown scheme id yields the empty cursor, not null.
            if (scheme == null) {
                return cursor;
            }
            cards = CardUpdater.CardDb.getPhysicalCardsForScheme(true, scheme.schemeID);
        }

        if (cards.size() == 0) {
            return cursor;
        }

        for (Card card : cards) {
            // _id is the zero-based position as text, so the third card gets "2"; it is not a
            // stored key and follows the list order.
            rowData[0] = counter + "";
            rowData[1] = card.CardRenderFront;
            rowData[2] = card.SerialNumber;
            rowData[3] = card.getSchemeInfo().schemeNumber;
            rowData[4] = buildQrContent(card);

            cursor.addRow(rowData);
            counter++;
        }

        return cursor;
    }

    @Override
    public boolean onCreate() {        
        return false;
    }

    /**
     * The card database may not be ready yet while the app initialises; in
     * that case the provider waits briefly before carrying on.
     */
	@Override
	 public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        MatrixCursor cursor = null;
        
        try {
            if (CardUpdater.CardDb.getCardCount() == 0) {
                cursor = createEmptyCursor();
                return cursor;
            }
        } catch (IllegalStateException e) {
            try {
                Log.d("Provider", "Sleeping while app initialises...");
                Thread.sleep(1500);
                // Asked once more: a store still not ready after the wait throws again, and the
                // caller gets the same null cursor as for any other failure.
                CardUpdater.CardDb.getCardCount();
            } catch (Exception e2) {
                return cursor;
            }
        } catch (Exception e) {
            // Any other failure of the count returns null rather than an empty cursor, so a caller
            // must handle both.
            return cursor;
        }

        // Before returning cards ensure the user is authorised!!!
        if (!AppPreferences.isUserAuthorised()) {
            return createEmptyCursor();
        }
        
        // After a successful retry the count is not checked again, so an empty store reaches
        // queryCards, which returns the empty cursor when it finds no cards.
        cursor = queryCards(selection);
        return cursor;
    }

    /**
     * The provider is query-only: no MIME type is reported, insert creates no row, and delete and
     * update report zero rows changed.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
