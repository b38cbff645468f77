/*
 * Loads the native library once and wraps calls into its native methods. The static flag is set
 * only after a load succeeds, so repeat calls return early, while a failed load leaves it false so
 * a later call tries again. getNativeText decodes a native byte array as UTF-8.
 */
package android.rpl.skillswallet.services;

/**
 * Loads the native library and fetches values from it.
 */

public class Loader {

    private static boolean loaded = false;
    
    public synchronized static void loadNativeLibrary() {
        
        if (loaded) {
            return;
        }
        
        try {
            System.loadLibrary("nativevir-lib");
        } catch (Exception | UnsatisfiedLinkError e) {
            return;
        }
        
        loaded = true;
    }
    
    public static String fetchNativeString() {
        return tp323();
    }

    /**
     * Fetch a native byte array.
     */
    public static byte[] getNativeBytes(int id) {
        return xz77(id);
    }

    public static String getNativeText(int id) {
        String text;
        byte[] bytes;

        bytes = xz77(id);

        // Null, empty or undecodable bytes all give an empty string rather than null.
        if (bytes == null || bytes.length <= 0) {
            return "";
        }

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = "";
        }
        
        return text;
    }

    public static native String tp323();
    
    public static native byte[] xz77(int id);

}
