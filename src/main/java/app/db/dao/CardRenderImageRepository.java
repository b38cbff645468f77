/*
 * Caches rendered card images per scheme in the RenderResourceImages table. saveImage upserts one
 * image keyed by its server image id together with the scheme id, so the same image id under two
 * schemes makes two rows. getImages returns every stored image of one scheme as CardRenderImage
 * models.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.models.RenderResourceImage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderImage;

import app.database.HceDatabaseHelper;

public class CardRenderImageRepository {
    private SQLiteDatabase database;

    public CardRenderImageRepository(SQLiteDatabase database) {
        this.database = database;
    }

    private ContentValues buildValues(String originSchemeId, RenderResourceImage imageToSave){
        ContentValues cv = new ContentValues();
        cv.put("ImageData", imageToSave.data);
        cv.put("ServerImageId", imageToSave.id);
        cv.put("MSSchemeId", originSchemeId);

        return cv;
    }

    public void saveImage(String originSchemeId, RenderResourceImage imageToSave){
        String schemeClause = "ServerImageId = ? AND MSSchemeId = ?";
        // String.valueOf turns a null scheme id into the text "null", so such a key matches rows
        // holding that text, never SQL NULL.
        String[] schemeArgs = { String.valueOf(imageToSave.id), String.valueOf(originSchemeId) };
        try(Cursor cs = database.query("RenderResourceImages",
                new String[] { "ServerImageId", "MSSchemeId" },
                schemeClause,
                schemeArgs, null, null, null)
        )
        {
            ContentValues cv = buildValues(originSchemeId, imageToSave);
            // A row with the same key is overwritten in place; otherwise a new row is inserted.
            // The existence cursor is closed by try-with-resources either way.
            if(cs.moveToFirst()){
                database.update("RenderResourceImages", cv, schemeClause, schemeArgs);
            }
            else{
                database.insertOrThrow("RenderResourceImages", null, cv);
            }
        }

    }

    /**
     * Returns an empty list, not null, when the scheme has no images.
     */
    public List<CardRenderImage> getImages(String originSchemeID){
        List<CardRenderImage> images = new ArrayList<>();
        String schemeClause = "MSSchemeId = ?";

        try(Cursor c = database.query("RenderResourceImages",
                HceDatabaseHelper.renderImageColumns(),
                schemeClause,
                new String[] { String.valueOf(originSchemeID) }, null, null, null)
        )
        {
            if (c.moveToFirst()) {
                // The loop walks getCount rows, advancing with moveToNext at the end of each pass.
                for (int i = 0; i < c.getCount(); i++) {
                    UUID imageID = null;
                    // A blank or NULL ServerImageId leaves the image id null. Any other text must
                    // parse as a UUID, or UUID.fromString throws IllegalArgumentException, which
                    // leaves this method after the cursor is closed.
                    if(!StringUtils.isBlank(c.getString(c.getColumnIndex("ServerImageId")))){
                        imageID = UUID.fromString(c.getString(c.getColumnIndex("ServerImageId")));
                    }

                    String imageData = c.getString(c.getColumnIndex("ImageData"));

                    CardRenderImage image = new CardRenderImage();
                    image.CardRenderImageID = imageID;
                    image.Data = imageData;

                    images.add(image);
                    c.moveToNext();
                }
            }
        }

        return images;
    }
}
