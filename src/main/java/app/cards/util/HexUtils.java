package app.cards.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Card renders are stored as PNG bytes. Scheme icons are stored as hex text of the image bytes.
 */
public class HexUtils {
    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return encode(bitmap);
    }

    /**
     * Returns null when the bytes are not an image.
     */
    public static Bitmap toBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap decodeHex(byte[] bytes) {
        return toBitmap(bytes);
    }

    /**
     * Hex text to bytes. Characters that are not hex digits give bytes that do not decode as an
     * image, so toBitmap then returns null.
     */
    public static byte[] decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
