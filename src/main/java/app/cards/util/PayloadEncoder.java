package app.cards.util;

import java.util.Arrays;

/**
 * Prepares the last BLE chunk for sending.
 */
public class PayloadEncoder {
    /**
     * splitIntoChunks pads the last chunk with zero bytes up to the chunk size; they are cut off
     * so only the payload's own bytes are sent.
     */
    public static byte[] encode(byte[] chunk) {
        int length = chunk.length;
        while (length > 0 && chunk[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(chunk, length);
    }
}
