/*
 * Builds the encrypted text for a card-read QR code. The constructor copies the scheme ID and
 * number, the name and the read token from a Card, then adds a new id and the current time. prime
 * serializes this object with Gson and encrypts it with the scheme's Base64-decoded key and IV via
 * CryptoHelper. It returns Base64 text, wrapped in a QRCodeFullDataString when msSchemeID is set.
 */
package android.rpl.skillswallet.models;

import app.storage.facade.CardUpdater;
import app.cards.util.CryptoHelper;
import app.cards.util.IdGenerator;

import android.util.Base64;

import com.google.gson.Gson;

public class QRCodeCardReadContent {
    public String cs;   //card scheme ID
    public String cn;   //card number
    public String us;   //Users name
    public String st;   //card read token
    public String id;   //Unique id
    public String ts;   //Timestamp

    /**
     * getSchemeInfo must return non-null here, or the constructor throws.
     */
    public QRCodeCardReadContent(Card card){
        this.cs = card.getSchemeInfo().globalSchemeID;
        this.cn = card.getSchemeInfo().schemeNumber;
        this.us = card.FullName;
        this.st = card.CardReadToken;
        this.id = IdGenerator.newId();
        this.ts = String.valueOf(System.currentTimeMillis());
    }

    public String prime(int cardSchemeID) {

        Gson objectMapper = new Gson();
        String qrStringToEncrypt;

        qrStringToEncrypt = objectMapper.toJson(this, QRCodeCardReadContent.class);

        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(cardSchemeID);

        byte[] encryptedMsg;

        //Decode the key and iv
        byte[] decodedQRKey = Base64.decode(scheme.qRKey.getBytes(), Base64.DEFAULT);
        byte[] decodedQRIV = Base64.decode(scheme.qRIV.getBytes(), Base64.DEFAULT);

        try {
            encryptedMsg = CryptoHelper.encrypt(decodedQRIV, decodedQRKey, qrStringToEncrypt.getBytes());
        } catch (Exception e) {
            // Encryption failures return null instead of throwing, so callers must check the
            // result.
            return null;
        }

        // Base64.DEFAULT inserts line breaks, so newlines are stripped to keep the text on one
        // line.
        String base64EncryptedMsg = Base64.encodeToString(encryptedMsg, Base64.DEFAULT).replaceAll("\n", "");

        String msSchemeIDForDataPacket = scheme.msSchemeID;

        //Without an msSchemeID the bare encrypted message is returned
        if (msSchemeIDForDataPacket == null)
            return base64EncryptedMsg;
        else
            return objectMapper.toJson(new QRCodeFullDataString(msSchemeIDForDataPacket, base64EncryptedMsg));
    }
}
