package rpl.vircarda;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.rpl.skillswallet.global.*;
import android.rpl.skillswallet.models.*;
import android.rpl.skillswallet.webservices.*;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import app.cards.parser.CardDataParser;
import app.cards.util.*;
import app.contact.QrCodeEncoder;
import app.error.ServerException;

/** The rules the card jobs rest on: dates, card data crypto and signature, the QR code, removed card states. */
@RunWith(AppTestRunner.class)
public class CardRulesTest {

    @Test
    public void serverAndCardDatesParseAndFormat() {
        // The reference instant that the other server formats below must parse to.
        long read = Instant.parse("2024-11-25T07:42:10Z").toEpochMilli();
        assertEquals(read, DateUtils2.parseToMillis("2024-11-25T07:42:10Z"));
        // 08:42:10.347 at +01:00 is 07:42:10 UTC; the result equals read, which has no
        // milliseconds, so the .347 is dropped.
        assertEquals(read, DateUtils2.parseToMillis("2024-11-25T08:42:10.347+01:00"));
        // A time without a zone is read as UTC.
        assertEquals(read, DateUtils2.parseToMillis("2024-11-25T07:42:10"));
        // A dd/MM/yyyy value parses to midnight UTC.
        assertEquals(Instant.parse("1985-03-14T00:00:00Z").toEpochMilli(), DateUtils2.parseToMillis("14/03/1985"));
        // Text that is not a date parses to 0 rather than throwing.
        assertEquals(0, DateUtils2.parseToMillis("LS1 4AP"));

        // what DeleteAccountActivity stores as "never updated"
        AppPreferences.setStringPref("2000-01-01", PrefKey.Swipes);
        // The stored date string is read back as midnight UTC.
        assertEquals(Instant.parse("2000-01-01T00:00:00Z").toEpochMilli(), AppPreferences.getPrefDate(PrefKey.Swipes).getTime());

        // custom field values as CardMapper formats them
        assertEquals("19 Aug 2027", DateUtils2.formatDate("2027-08-19", "dd MMM yyyy"));
        assertEquals("19 Aug 2027", DateUtils2.formatDate("19/08/2027", "dd MMM yyyy"));
        // Values that are not dates pass through formatDate unchanged.
        assertEquals("LS1 4AP", DateUtils2.formatDate("LS1 4AP", "dd MMM yyyy"));
        assertEquals("07700900118", DateUtils2.formatDate("07700900118", "dd MMM yyyy"));
    }

    @Test
    public void cardDataDecryptsAndOnlyItsOwnSignaturePasses() throws Exception {
        // The request carries the iVKey that decryption needs below.
        VerifySchemeMemberCheckRequest request = new VerifySchemeMemberCheckRequest("SKG-200118", Map.of("pin", "9753"));
        VerifySchemeMemberCheckResponse check = WebServiceManager.verifySchemeMemberCheck(AppMain.getInstance(), request);
        String key = check.schemeInfoLite.cardDataEncryptionKey;
        String json = CardUtils.decryptMemberCard(check.cardData, check.cardDataSignature, key, request.iVKey, check.cardDataSyncDateTime).cardDataJSON;
        // The decrypted JSON verifies against its own signature, while changing one digit of the
        // serial number makes verification fail.
        assertTrue(CryptoHelper.verifySignature(check.cardDataSignature, json));
        assertFalse(CryptoHelper.verifySignature(check.cardDataSignature, json.replace("SKG0002000002", "SKG0002000009")));

        String otherSignature = WebServiceManager.verifySchemeMemberCheck(AppMain.getInstance(),
                new VerifySchemeMemberCheckRequest("SKG-200117", Map.of("pin", "8642"))).cardDataSignature;
        // decryptMemberCard checks the signature itself and throws ServerException when it does
        // not match the data.
        try {
            CardUtils.decryptMemberCard(check.cardData, otherSignature, key, request.iVKey, check.cardDataSyncDateTime);
            fail("card data accepted with another card's signature");
        } catch (ServerException expected) {
            assertTrue(expected.getMessage().startsWith("Signature verification failed"));
        }
    }

    @Test
    public void qrCodeCarriesTheEncryptedCardRead() throws Exception {
        VerifySchemeMemberCheckResponse check = WebServiceManager.verifySchemeMemberCheck(AppMain.getInstance(),
                new VerifySchemeMemberCheckRequest("CSCS-100234", Map.of("pin", "1234")));
        check.schemeInfoLite.schemeMemberNumber = check.schemeMemberNumber; // as GetAppConfig sends it once enrolled
        Scheme scheme = SchemeHelper.saveScheme(check.schemeInfoLite, false);
        Card card = new Card("CSCS0001000001");
        card.schemeID = scheme.schemeID;
        card.FullName = "Alan Smith";
        card.CardReadToken = "read-token-1";

        // prime builds the JSON payload that goes into the QR code for this scheme.
        String payload = new QRCodeCardReadContent(card).prime(scheme.schemeID);
        Bitmap qr = new QrCodeEncoder(payload, null, "TEXT_TYPE", "QR_CODE", 400).encodeAsBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells ZXing the image is an unskewed generated code; the decoded text must
        // equal the payload exactly.
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(payload, scanned);

        QRCodeFullDataString packet = new Gson().fromJson(scanned, QRCodeFullDataString.class);
        // The packet's si field holds the scheme's management id, and dt holds the read content,
        // encrypted with the scheme's qRKey and qRIV.
        assertEquals(scheme.msSchemeID, packet.si);
        byte[] plain = CryptoHelper.decrypt(Base64.decode(scheme.qRIV, Base64.DEFAULT), Base64.decode(scheme.qRKey, Base64.DEFAULT),
                Base64.decode(packet.dt, Base64.DEFAULT));
        QRCodeCardReadContent read = new Gson().fromJson(new String(plain, StandardCharsets.UTF_8), QRCodeCardReadContent.class);
        assertEquals("CSCS", read.cs);
        assertEquals("CSCS-100234", read.cn);
        assertEquals("Alan Smith", read.us);
        // Every field of the decrypted read must carry the scheme, member number, name and read
        // token set above.
        assertEquals("read-token-1", read.st);
    }

    @Test
    public void removedCardStatesGiveTheirUnenrolReasons() {
        // The expected map is compared with a map built from every CardStatus value, so a status
        // added without an entry here makes the maps differ. Collectors.toMap also throws if
        // mapCardState returns null for any status.
        assertEquals(Map.of(
                        CardStatus.ACTIVE, enumCardUnenrolReason.UNKNOWN,
                        CardStatus.TRANSFERRED_TO_ANOTHER_DEVICE, enumCardUnenrolReason.TRANSFERRED,
                        CardStatus.DEACTIVATED_ON_SERVER, enumCardUnenrolReason.DEACTIVATED_BY_SERVER,
                        CardStatus.EXPIRY_RETENTION_EXCEEDED, enumCardUnenrolReason.EXPIRED,
                        CardStatus.CANCELLED_RETENTION_EXCEEDED, enumCardUnenrolReason.CANCELLED,
                        CardStatus.CARD_MISSING_FROM_MANIFEST, enumCardUnenrolReason.SERVER_MANIFEST_CORRECTION),
                java.util.Arrays.stream(CardStatus.values()).collect(java.util.stream.Collectors.toMap(s -> s, CardDataParser::mapCardState)));
    }
}
