package app.cards.util;

import android.rpl.skillswallet.services.Loader;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for card data (decrypt) and the QR code (encrypt), and the check of the
 * server's SHA256withRSA signature over the card data JSON.
 */
public class CryptoHelper {

    public static byte[] decrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, iv, key, data);
    }

    public static byte[] encrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, iv, key, data);
    }

    private static byte[] aes(int mode, byte[] iv, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * signature is Base64. The public key is native value 10: Base64 text of the X.509 key. Any
     * failure, including a missing key, gives false.
     */
    public static boolean verifySignature(String signature, String payload) {
        try {
            byte[] keyBytes = Base64.decode(new String(Loader.getNativeBytes(10), "UTF-8"), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(payload.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
