/*
 * Stand-in server (not the real backend): builds what the server hands out besides plain JSON:
 * the card data (card XML inside the card SDK's CardDataResponse JSON), its AES encryption and
 * RSA signature, and generated PNG images and PDF files.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Builds the card payload that the API hands out. xml writes the card XML from a scheme and a
 * card, escaping each value and turning null into an empty string. json wraps that XML and a
 * generated photo, each Base64-encoded, in a JSON object with one applet. encrypt and sign then
 * turn that same JSON string into the AES ciphertext and the RSA signature, so both must be given
 * identical text. The other helpers draw PNG images with ImageIO, hand-write a one-page PDF with a
 * byte-offset cross-reference table, and convert between ISO-8601 text and epoch milliseconds, all
 * static and without state.
 */
final class CardData {

    private CardData() {
    }

    static String xml(Seed.Scheme s, Seed.Card c) {
        Seed.Member m = c.member;
        StringBuilder x = new StringBuilder("<card metadata=\"").append(esc(s.info.get("metadataID").getAsString())).append("\">");
        String[][] simple = {{"title", m.title}, {"firstName", m.firstName}, {"surname", m.surname}, {"issuedBy", s.issuedBy},
                {"expiryDate", c.expiryDate}, {"printDate", c.printDate}, {"cancelledDate", c.cancelledDate},
                {"regNo", m.registrationNumber}, {"serialNo", c.serialNumber}, {"type", c.type}, {"foil", c.foil},
                {"top", c.top}, {"bottom", c.bottom}};
        for (String[] e : simple) {
            x.append('<').append(e[0]).append('>').append(esc(e[1])).append("</").append(e[0]).append('>');
        }
        for (Seed.Qualification q : c.qualifications) {
            x.append("<qualification category=\"").append(esc(q.category)).append("\" title=\"").append(esc(q.title))
                    .append("\" expiryDate=\"").append(esc(q.expiryDate)).append("\">");
            for (Seed.FileRef f : q.files) {
                x.append("<file name=\"").append(esc(f.name)).append("\" id=\"").append(esc(f.id)).append("\"/>");
            }
            x.append("</qualification>");
        }
        for (Seed.Field f : c.fields) {
            x.append("<field name=\"").append(esc(f.name)).append("\" value=\"").append(esc(f.value)).append("\"/>");
        }
        return x.append("</card>").toString();
    }

    /** The CardDataResponse JSON: one Primary applet with the card XML and the holder's photo. */
    static String json(Seed.Scheme s, Seed.Card c) {
        JsonObject applet = new JsonObject();
        applet.addProperty("aid", s.aid);
        applet.addProperty("loadName", s.loadName);
        applet.addProperty("partyType", "Primary");
        applet.add("xmlData", store(xml(s, c).getBytes(StandardCharsets.UTF_8)));
        applet.add("imageData", store(photo(c.member.registrationNumber)));
        JsonArray applets = new JsonArray();
        applets.add(applet);
        JsonObject card = new JsonObject();
        card.addProperty("serialNumber", c.serialNumber);
        card.addProperty("timestamp", millis(c.updated));
        card.add("applets", applets);
        return card.toString();
    }

    private static JsonArray store(byte[] data) {
        JsonObject o = new JsonObject();
        o.addProperty("index", 0);
        o.addProperty("data", b64(data));
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** AES/CBC/PKCS5Padding with the scheme key; the IV is the request's 16-character iVKey. */
    static String encrypt(String keyBase64, String iv, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(keyBase64), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return b64(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String sign(PrivateKey key, String plain) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(plain.getBytes(StandardCharsets.UTF_8));
        return b64(signature.sign());
    }

    /** A head-and-shoulders silhouette on a background coloured from the seed text. */
    static byte[] photo(String seed) {
        BufferedImage img = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.25f, 0.95f));
        g.fillRect(0, 0, 120, 150);
        g.setColor(new Color(0x55, 0x55, 0x66));
        g.fillOval(35, 25, 50, 60);
        g.fillOval(10, 95, 100, 110);
        g.dispose();
        return png(img);
    }

    static byte[] png(int width, int height, Color colour) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF (Helvetica) with the given lines of text. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 60 800 Td 22 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static long millis(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    /** ISO-8601 UTC to the second, e.g. "2024-12-01T10:00:00Z". */
    static String iso(long millis) {
        return Instant.ofEpochMilli(millis - millis % 1000).toString();
    }

    private static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
