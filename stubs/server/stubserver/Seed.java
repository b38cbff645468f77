/*
 * Stand-in server (not the real backend): the data model of stubs/server-data.json. The server
 * keeps these objects in memory and changes them as requests come in.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Seed {
    String apiKey;
    /** PKCS#8 RSA private key (Base64) that signs card data. */
    String privateKey;
    int tokenSeconds;
    /** The one region: regionCode, regionDisplayName, regionConfig (a JSON string), showFastLoadBanner. */
    JsonObject region;
    List<Scheme> schemes;
    List<Member> members;
    List<Account> accounts;
    List<Message> messages;
    List<Swipe> swipes;

    static class Scheme {
        /** Exactly the app's SchemeInfo fields, without icon and membership ("{server}" = base URL). */
        JsonObject info;
        String iconColour, issuedBy, aid, loadName, renderVersion;
        /** MissingVerificationValue definitions, asked for when a member has such a value. */
        List<JsonObject> extraValues;
        /** CardRenderItem {id, side, field, imageId, colour}. */
        List<JsonObject> renderItems;

        String id() {
            return info.get("globalSchemeID").getAsString();
        }
    }

    static class Member {
        String registrationNumber, scheme, pin, title, firstName, surname, email, mobile;
        Map<String, String> extraValues = new LinkedHashMap<>();
        List<Card> cards = new ArrayList<>();
    }

    static class Card {
        String serialNumber, type, foil, top, bottom, printDate, expiryDate, cancelledDate = "";
        /** When the card data last changed (ISO-8601). */
        String updated;
        boolean active = true, forceCardDataRefresh;
        /** The app the card is loaded on, and its read token. */
        String loadedAppID, readToken;
        List<Qualification> qualifications = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        transient Member member;
    }

    static class Qualification {
        String category, title, expiryDate;
        List<FileRef> files = new ArrayList<>();
    }

    static class FileRef {
        String name, id;
    }

    static class Field {
        String name, value;
    }

    static class Account {
        String email, password, firstName, surname, mobileNumberCountryCode, mobileNumber;
        long accountNumber;
        List<String> apps = new ArrayList<>();
        /** Registration number -> join date (ISO-8601). */
        Map<String, String> memberships = new LinkedHashMap<>();
        Set<String> readIams = new HashSet<>(), deletedIams = new HashSet<>();
    }

    static class Message {
        String iamId, globalSchemeId, logoType, title, message;
        long ts;
        /** Rich options as the app reads them (hiu, siu, qrc, btns, atts); "{scheme-member-number}" is filled per account. */
        JsonObject rno;
    }

    static class Swipe {
        String cardSerialNumber, swipeDateTime, readerName, locationName, swipeTypeCode;
        double longitude, latitude;
    }
}
