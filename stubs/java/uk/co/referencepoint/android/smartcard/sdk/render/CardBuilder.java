/*
 * Stand-in for the card SDK's CardBuilder (uk.co.referencepoint smartcard SDK), which is not served here.
 * The renderer is not rebuilt: DrawCard returns a plain card-sized bitmap of one solid colour. applyRounding
 * rounds the corners of a card bitmap onto a background colour and draws a border.
 */
package uk.co.referencepoint.android.smartcard.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderData;

public class CardBuilder {
    public static Bitmap DrawCard(Context context, CardRenderData renderData) {
        Bitmap bitmap = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(renderData.colour));
        return bitmap;
    }

    public static Bitmap applyRounding(Bitmap bitmap, int radius, int cornerColour, CardRenderRoundingBorder border) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        canvas.drawColor(cornerColour);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(border.colour);
        paint.setStrokeWidth(border.width);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return rounded;
    }
}
