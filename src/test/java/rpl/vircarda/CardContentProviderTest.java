/*
 * Queries the app's card content provider through the application's ContentResolver, before and
 * after onboarding one card. The tests check how the selection filters rows and the columns and
 * values of the single row.
 */
package rpl.vircarda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CardContentProviderTest {

    @Test
    public void queryGivesEachStoredCardWithItsImageNumbersAndQrCode() {
        Uri cards = Uri.parse("content://rpl.vircarda.cards/cards");
        // Before onboarding there are no rows.
        assertEquals(0, count(cards, null));
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        // the selection is a scheme's global id
        assertEquals(1, count(cards, "CSCS"));
        // A different scheme id matches nothing.
        assertEquals(0, count(cards, "SKG"));

        // An empty selection returns every stored card.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(cards, null, "", null, null)) {
            assertArrayEquals(new String[]{"_id", "card-image", "serial-number", "schemeNumber", "qrcode"}, c.getColumnNames());
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("0", c.getString(0));
            // The card-image blob must decode as a bitmap.
            assertNotNull(BitmapFactory.decodeByteArray(c.getBlob(1), 0, c.getBlob(1).length));
            assertEquals("CSCS0001000001", c.getString(2));
            assertEquals("CSCS-100234", c.getString(3));
            // the encrypted read content, wrapped with the scheme's management id
            assertTrue(c.getString(4), c.getString(4).startsWith("{\"si\":\"51da0870-4c33-4ea6-bcb4-02f19e33e5be\",\"vr\":\"2.0\",\"dt\":\""));
        }
    }

    /**
     * Counts the rows for a selection; try-with-resources closes the cursor after the count.
     */
    private static int count(Uri uri, String selection) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
