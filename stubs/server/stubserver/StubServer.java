/*
 * Stand-in server (not the real backend). The app's backend can't be had, so this is a small
 * working replacement written from the app's callers (WebServiceManager, HttpRequest): the token
 * endpoint, the JSON API under /api/, render resources, scheme files, in-app message results and
 * static images. JDK HttpServer + Gson on a loopback port; state is kept in memory, seeded from
 * stubs/server-data.json (or the file named by VIRCARDA_SEED). README: "Stand-in server".
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern APP_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
    private static final String NOT_VERIFIED = "We could not verify these details. Please check them and try again.";

    private interface Api {
        JsonObject call(Call c) throws Exception;
    }

    /** One API call: the JSON body and, for bearer calls, the calling app and its account. */
    private static final class Call {
        JsonObject body;
        String appId;
        Seed.Account account;
    }

    private static final class Token {
        final String appId;
        final long expires;

        Token(String appId, long expires) {
            this.appId = appId;
            this.expires = expires;
        }
    }

    private static final class Reset {
        String email, pin;
        long expires;
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Seed seed;
    private final HttpServer http;
    private final PrivateKey privateKey;
    private final String publicKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Api> keyApis = new HashMap<>(), bearerApis = new HashMap<>();
    private final Map<String, Seed.Account> accounts = new LinkedHashMap<>(); // lower-case email
    private final Map<String, Seed.Account> apps = new HashMap<>();           // appID
    private final Map<String, String> deviceTokens = new HashMap<>();         // appID
    private final Map<String, Seed.Member> members = new LinkedHashMap<>();   // registration number
    private final Map<String, Seed.Card> cards = new LinkedHashMap<>();       // serial number
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();        // -> appID
    private final Set<String> pendingExtraValues = new HashSet<>();           // appID + " " + registration number
    private final Map<String, Reset> resets = new HashMap<>();                // sessionID
    private final Map<String, String> icons = new HashMap<>();                // globalSchemeID -> hex PNG
    private final List<String> outbox = new ArrayList<>();
    private final List<String> iamStats = new ArrayList<>();                // "iamId eventType" as posted
    private final Set<String> failingApis = new HashSet<>();                // lower-case call names answered with 500
    private long nextAccountNumber = 100001;

    private StubServer(Seed seed, int port) throws Exception {
        this.seed = seed;
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(seed.privateKey)));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        publicKey = CardData.b64(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded());
        for (Seed.Scheme s : seed.schemes) {
            icons.put(s.id(), String.format("%x", new BigInteger(1, CardData.png(64, 64, Color.decode(s.iconColour)))));
        }
        for (Seed.Member m : seed.members) {
            members.put(m.registrationNumber, m);
            for (Seed.Card c : m.cards) {
                c.member = m;
                cards.put(c.serialNumber, c);
            }
        }
        for (Seed.Account a : seed.accounts) {
            a.accountNumber = nextAccountNumber++;
            accounts.put(lower(a.email), a);
            for (String app : a.apps) {
                apps.put(app, a);
            }
        }
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the loopback interface; port 0 picks a free port. */
    public static StubServer start(int port) throws Exception {
        String path = setting("VIRCARDA_SEED", "stubs/server-data.json");
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new StubServer(GSON.fromJson(in, Seed.class), port);
        }
    }

    /** Ends with "/", as the app's server URL must. */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public String apiKey() {
        return seed.apiKey;
    }

    /** Base64 X.509 public key that verifies the card data signatures. */
    public String publicKeyBase64() {
        return publicKey;
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops every access token, as if they had expired; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Sets a seeded card's expiry as the scheme holds it (the card data sent is built from it), e.g. in a format the card SDK does not read. */
    public synchronized void setCardExpiry(String serialNumber, String expiryDate) {
        cards.get(serialNumber).expiryDate = expiryDate;
    }

    /** A member's registration taken by another account, as when it is registered on another device. */
    public synchronized void giveMembership(String registrationNumber, String email) {
        accounts.get(email).memberships.put(registrationNumber, CardData.iso(System.currentTimeMillis()));
    }

    /** Makes an api/ call (its path after "api/", e.g. "v2/CardData/GetCardData") fail with 500 from now on. */
    public synchronized void failApi(String name) {
        failingApis.add(name.toLowerCase(Locale.ROOT));
    }

    /** What the server would have sent by email/SMS (reset PINs, user names) and the send_result answers it got. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The in-app message stats posted by the app, as "iamId eventType". */
    public synchronized List<String> iamStats() {
        return new ArrayList<>(iamStats);
    }

    /** The push token the server holds for an app (device). */
    public synchronized String deviceToken(String appId) {
        return deviceTokens.get(appId);
    }

    /** A change the card's scheme makes: (de)activate it, ask the app for a data refresh, cancel it ("dd/MM/yyyy", "" = not). */
    public synchronized void changeCard(String serial, boolean active, boolean forceCardDataRefresh, String cancelledDate) {
        Seed.Card card = cards.get(serial);
        card.active = active;
        card.forceCardDataRefresh = forceCardDataRefresh;
        card.cancelledDate = cancelledDate;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(setting("VIRCARDA_PORT", "8787")));
        System.out.println("Stand-in server running. Settings for the app:");
        System.out.println("VIRCARDA_SERVER_URL=" + server.baseUrl());
        System.out.println("VIRCARDA_API_KEY=" + server.apiKey());
        System.out.println("VIRCARDA_CARD_KEY=" + server.publicKeyBase64());
    }

    private static String setting(String name, String fallback) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null ? fallback : v;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object reply;
            synchronized (this) {
                reply = route(ex, path, body);
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = path.endsWith(".png") ? "image/png" : "application/pdf";
            } else {
                out = GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            code = e.code;
            out = error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = error(String.valueOf(e));
        }
        System.out.println("stand-in server: " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) {
        return obj("error", message).toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object route(HttpExchange ex, String path, String body) throws Exception {
        String lower = path.toLowerCase(Locale.ROOT);
        String[] p = path.split("/", -1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (lower.equals("/token")) {
            return token(form(body));
        }
        if (lower.startsWith("/api/")) {
            String name = lower.substring(5);
            if (failingApis.contains(name)) {
                throw new HttpError(500, "The server could not complete " + path);
            }
            Call c = new Call();
            Api api = keyApis.get(name);
            if (api != null) {
                requireKey(auth);
            } else if ((api = bearerApis.get(name)) != null) {
                bearer(auth, c);
            } else {
                throw new HttpError(404, "No such call: " + path);
            }
            c.body = body.trim().isEmpty() ? new JsonObject() : parse(body);
            return api.call(c);
        }
        if (lower.startsWith("/schemes/") && p.length == 4) {
            requireKey(auth);
            return render(p[2], p[3].toLowerCase(Locale.ROOT), query(ex, "deltaToken"));
        }
        if (lower.startsWith("/files/") && p.length == 4) {
            requireKey(auth);
            return file(p[2], p[3]);
        }
        if (lower.startsWith("/iam/result/") && p.length == 5) {
            return iamResult(p[3], p[4], query(ex, "answer"));
        }
        if (lower.startsWith("/static/") && p.length == 3 && (lower.endsWith(".png") || lower.endsWith(".pdf"))) {
            return lower.endsWith(".png") ? CardData.png(400, 200, Color.getHSBColor((p[2].hashCode() & 0xff) / 255f, 0.5f, 0.8f))
                    : CardData.pdf(p[2], "Document served by the Vircarda stand-in server.");
        }
        throw new HttpError(404, "Not found: " + path);
    }

    private static JsonObject parse(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The body is not a JSON object");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? null : form(q).get(name);
    }

    private void requireKey(String auth) {
        if (!seed.apiKey.equals(auth)) {
            throw new HttpError(401, "A valid API key is required");
        }
    }

    private void bearer(String auth, Call c) {
        Token t = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (t == null || t.expires < System.currentTimeMillis() || !apps.containsKey(t.appId)) {
            throw new HttpError(401, "The access token is missing, unknown or expired");
        }
        c.appId = t.appId;
        c.account = apps.get(t.appId);
    }

    // ------------------------------------------------------------------ token

    private JsonObject token(Map<String, String> f) {
        String appId = f.get("client_id");
        String grant = String.valueOf(f.get("grant_type"));
        if (grant.equals("password")) {
            Seed.Account a = accounts.get(lower(f.get("username")));
            if (a == null || !a.password.equals(f.get("password"))) {
                throw new HttpError(400, "invalid_grant");
            }
            if (!a.apps.contains(appId)) {
                throw new HttpError(401, "invalid_client");
            }
        } else if (grant.equals("refresh_token")) {
            String refresh = f.get("refresh_token");
            if (appId == null || !appId.equals(refreshTokens.get(refresh)) || !apps.containsKey(appId)) {
                throw new HttpError(400, "invalid_grant");
            }
            refreshTokens.remove(refresh);
        } else {
            throw new HttpError(400, "unsupported_grant_type");
        }
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, new Token(appId, System.currentTimeMillis() + seed.tokenSeconds * 1000L));
        refreshTokens.put(refresh, appId);
        return obj("access_token", access, "token_type", "bearer", "expires_in", seed.tokenSeconds, "refresh_token", refresh);
    }

    // ------------------------------------------------------------------ API

    private void routes() {
        keyApis.put("registration/registerappnewaccount", this::registerNewAccount);
        keyApis.put("registration/registerappexistingaccount", this::registerExistingAccount);
        keyApis.put("v2/schemeenrolment/verifyschememembercheck", this::verifySchemeMemberCheck);
        keyApis.put("registration/getregioninfo", this::getRegionInfo);
        keyApis.put("registration/resetpasswordinitialise", this::resetPasswordInitialise);
        keyApis.put("registration/resetpasswordsendpin", this::resetPasswordSendPin);
        keyApis.put("registration/resetpassword", this::resetPassword);
        keyApis.put("registration/forgottenusername", this::forgottenUserName);
        bearerApis.put("v2/registration/getappconfig", this::getAppConfig);
        bearerApis.put("account/getaccountinfo", this::getAccountInfo);
        bearerApis.put("account/changeemailaddress", this::changeEmailAddress);
        bearerApis.put("account/changepassword", this::changePassword);
        bearerApis.put("account/deleteaccount", this::deleteAccount);
        bearerApis.put("account/updateaccountdetails", this::updateAccountDetails);
        bearerApis.put("registration/appdevicetokenhaschanged", this::appDeviceTokenHasChanged);
        bearerApis.put("v2/schemeenrolment/verifyschememember", this::verifySchemeMember);
        bearerApis.put("v2/schemeenrolment/getschemeinfo", this::getSchemeInfo);
        bearerApis.put("v2/schemeenrolment/enrolcard", this::enrolCard);
        bearerApis.put("schemeenrolment/unenrolcard", this::unenrolCard);
        bearerApis.put("v2/carddata/getloadcardlist", this::getLoadCardList);
        bearerApis.put("v2/carddata/getcarddata", this::getCardData);
        bearerApis.put("carddata/getcardmanifest", this::getCardManifest);
        bearerApis.put("swipe/getswipes", this::getSwipes);
        bearerApis.put("inappmessage/getiam", this::getIam);
        bearerApis.put("inappmessage/postiamstats", this::postIamStats);
        bearerApis.put("serviceadmin/secureping", this::securePing);
    }

    private JsonObject registerNewAccount(Call c) {
        JsonObject b = c.body, r = result(true);
        String email = str(b, "emailAddress");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(r, "Please enter a valid email address.");
        }
        if (accounts.containsKey(lower(email))) {
            r.addProperty("isEmailAlreadyInUse", true);
            return fail(r, "This email address is already registered.");
        }
        String password = str(b, "password");
        if (password == null || password.length() < 8) {
            return fail(r, "The password must have at least 8 characters.");
        }
        Seed.Account a = new Seed.Account();
        a.email = email;
        a.password = password;
        a.firstName = str(b, "firstName");
        a.surname = str(b, "surname");
        a.mobileNumberCountryCode = str(b, "mobileNumberCountryCode");
        a.mobileNumber = str(b, "mobileNumber");
        a.accountNumber = nextAccountNumber++;
        accounts.put(lower(email), a);
        return addApp(r, a, b);
    }

    private JsonObject registerExistingAccount(Call c) {
        JsonObject b = c.body, r = result(true);
        Seed.Account a = accounts.get(lower(str(b, "emailAddress")));
        if (a == null || !a.password.equals(str(b, "password"))) {
            return fail(r, "The email address or password is incorrect.");
        }
        if (str(b, "mobileNumber") != null) {
            a.mobileNumberCountryCode = str(b, "mobileNumberCountryCode");
            a.mobileNumber = str(b, "mobileNumber");
        }
        r = obj("success", true, "firstName", a.firstName, "surname", a.surname,
                "mobileNumberCountryCode", a.mobileNumberCountryCode, "mobileNumber", a.mobileNumber);
        return addApp(r, a, b);
    }

    /** Registers a new app (device) on the account. */
    private JsonObject addApp(JsonObject r, Seed.Account a, JsonObject b) {
        String appId = UUID.randomUUID().toString();
        a.apps.add(appId);
        apps.put(appId, a);
        JsonObject details = b.has("AppRegistrationDetails") ? b.getAsJsonObject("AppRegistrationDetails") : new JsonObject();
        if (str(details, "deviceToken") != null) {
            deviceTokens.put(appId, str(details, "deviceToken"));
        }
        r.addProperty("appID", appId);
        r.addProperty("accountNumber", a.accountNumber);
        return r;
    }

    private JsonObject getRegionInfo(Call c) {
        JsonObject region = seed.region.deepCopy();
        region.addProperty("url", baseUrl());
        region.addProperty("isDefault", true);
        JsonArray prefixes = new JsonArray();
        for (Seed.Scheme s : seed.schemes) {
            prefixes.add(obj("prefix", upper(str(s.info, "schemePrefix"))));
        }
        region.add("schemes", prefixes);
        return obj("regionList", List.of(region));
    }

    /**
     * Checks registration number, PIN and the member's extra values, and fills r. Returns the
     * member when verified. With an app (VerifySchemeMember), a PIN that was right once lets the
     * next call bring only the missing values, as the app's second call does.
     */
    private Seed.Member verify(JsonObject r, JsonObject b, String appId, Seed.Account account) {
        JsonObject values = b.has("verificationValues") ? b.getAsJsonObject("verificationValues") : new JsonObject();
        Seed.Member m = members.get(upper(str(b, "registrationNumber")));
        r.addProperty("isVerified", false);
        r.addProperty("areMissingValues", false);
        if (m == null) {
            fail(r, NOT_VERIFIED);
            return null;
        }
        Seed.Scheme s = scheme(m.scheme);
        r.addProperty("globalSchemeID", s.id());
        r.addProperty("schemeMemberNumber", m.registrationNumber);
        r.addProperty("friendlySchemeName", str(s.info, "friendlySchemeName"));
        r.addProperty("schemeSupportNumber", str(s.info, "supportNumber"));
        String pending = appId + " " + m.registrationNumber;
        if (!m.pin.equals(str(values, "pin")) && !(appId != null && pendingExtraValues.contains(pending))) {
            return null;
        }
        Seed.Account owner = ownerOf(m);
        if (owner != null && owner != account) {
            r.addProperty("isMembershipAlreadyInUse", true);
            fail(r, "This membership is already registered to a Vircarda account.");
            return null;
        }
        JsonArray missing = new JsonArray();
        for (JsonObject def : s.extraValues) {
            String name = def.get("name").getAsString(), expected = m.extraValues.get(name), given = str(values, name);
            if (expected == null) {
                continue;
            }
            if (given == null) {
                missing.add(def);
            } else if (!expected.equalsIgnoreCase(given.trim())) {
                return null;
            }
        }
        if (missing.size() > 0) {
            if (appId != null) {
                pendingExtraValues.add(pending);
            }
            r.addProperty("areMissingValues", true);
            r.add("missingVerificationValues", missing);
            return null;
        }
        pendingExtraValues.remove(pending);
        r.addProperty("isVerified", true);
        return m;
    }

    private JsonObject verifySchemeMemberCheck(Call c) throws Exception {
        JsonObject r = result(true);
        Seed.Member m = verify(r, c.body, null, null);
        if (m != null) {
            Seed.Scheme s = scheme(m.scheme);
            for (Seed.Card card : m.cards) {
                if (card.active) {
                    addCardData(r, s, card, str(c.body, "iVKey"));
                    break;
                }
            }
            r.add("schemeInfoLite", info(s, null));
            r.addProperty("memberEmailAddress", m.email);
            r.addProperty("memberMobileNumber", m.mobile);
        }
        return r;
    }

    private JsonObject verifySchemeMember(Call c) {
        JsonObject r = result(true);
        Seed.Member m = verify(r, c.body, c.appId, c.account);
        if (m != null) {
            c.account.memberships.putIfAbsent(m.registrationNumber, CardData.iso(System.currentTimeMillis()));
        }
        return r;
    }

    private JsonObject getAppConfig(Call c) {
        if (str(c.body, "deviceToken") != null) {
            deviceTokens.put(c.appId, str(c.body, "deviceToken"));
        }
        JsonArray infos = new JsonArray(), memberships = new JsonArray();
        for (Map.Entry<String, String> e : c.account.memberships.entrySet()) {
            Seed.Scheme s = scheme(members.get(e.getKey()).scheme);
            infos.add(info(s, c.account));
            memberships.add(obj("globalSchemeID", s.id(), "schemeMemberNumber", e.getKey(), "joinDate", e.getValue()));
        }
        return obj("schemeInfo", infos, "schemeMembershipInfo", memberships,
                "updateCheckTimeUTC", CardData.iso(System.currentTimeMillis()), "regionConfig", str(seed.region, "regionConfig"));
    }

    private JsonObject getAccountInfo(Call c) {
        return obj("success", true, "emailAddress", c.account.email,
                "mobileNumberCountryCode", c.account.mobileNumberCountryCode, "mobileNumber", c.account.mobileNumber);
    }

    private JsonObject changeEmailAddress(Call c) {
        JsonObject r = result(true);
        String email = str(c.body, "newEmailAddress");
        if (!c.account.password.equals(str(c.body, "password"))) {
            return fail(r, "The password is incorrect.");
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(r, "Please enter a valid email address.");
        }
        Seed.Account other = accounts.get(lower(email));
        if (other != null && other != c.account) {
            return fail(r, "This email address is already registered.");
        }
        accounts.remove(lower(c.account.email));
        c.account.email = email;
        accounts.put(lower(email), c.account);
        return r;
    }

    private JsonObject changePassword(Call c) {
        JsonObject r = result(true);
        String password = str(c.body, "newPassword");
        if (!c.account.password.equals(str(c.body, "oldPassword"))) {
            return fail(r, "The current password is incorrect.");
        }
        if (password == null || password.length() < 8) {
            return fail(r, "The new password must have at least 8 characters.");
        }
        c.account.password = password;
        return r;
    }

    private JsonObject deleteAccount(Call c) {
        JsonObject r = result(true);
        boolean valid = c.account.password.equals(str(c.body, "password"));
        r.addProperty("passwordValid", valid);
        if (!valid) {
            return fail(r, "The password is incorrect.");
        }
        accounts.remove(lower(c.account.email));
        for (String app : c.account.apps) {
            apps.remove(app);
            deviceTokens.remove(app);
            accessTokens.values().removeIf(t -> t.appId.equals(app));
            refreshTokens.values().removeIf(app::equals);
            for (Seed.Card card : cards.values()) {
                if (app.equals(card.loadedAppID)) {
                    card.loadedAppID = null;
                    card.readToken = null;
                }
            }
        }
        return r;
    }

    private JsonObject updateAccountDetails(Call c) {
        c.account.mobileNumberCountryCode = str(c.body, "mobileNumberCountryCode");
        c.account.mobileNumber = str(c.body, "mobileNumber");
        return result(true);
    }

    private JsonObject appDeviceTokenHasChanged(Call c) {
        JsonObject r = result(true);
        String appId = str(c.body, "appID");
        if (!c.account.apps.contains(appId)) {
            return fail(r, "Unknown app.");
        }
        deviceTokens.put(appId, str(c.body, "newDeviceToken"));
        return r;
    }

    private JsonObject getSchemeInfo(Call c) {
        JsonObject r = result(true);
        Seed.Scheme s = scheme(str(c.body, "globalSchemeID"));
        if (s == null) {
            return fail(r, "The scheme is not known.");
        }
        r.add("schemeInfo", info(s, c.account));
        return r;
    }

    private JsonObject enrolCard(Call c) {
        JsonObject r = result(true);
        Seed.Card card = ownedCard(c.account, str(c.body, "serialNumber"), str(c.body, "globalSchemeID"));
        if (card == null) {
            return fail(r, "This card could not be found for your account.");
        }
        if (!card.active) {
            return fail(r, "This card is no longer active.");
        }
        card.loadedAppID = c.appId;
        card.readToken = newToken();
        card.forceCardDataRefresh = false;
        r.addProperty("cardReadToken", card.readToken);
        return r;
    }

    private JsonObject unenrolCard(Call c) {
        List<String> unknown = new ArrayList<>();
        JsonArray list = c.body.has("cardsToUnEnrol") ? c.body.getAsJsonArray("cardsToUnEnrol") : new JsonArray();
        for (JsonElement e : list) {
            String serial = str(e.getAsJsonObject(), "serialNumber");
            Seed.Card card = ownedCard(c.account, serial, null);
            if (card == null) {
                unknown.add(serial);
            } else if (c.appId.equals(card.loadedAppID)) {
                card.loadedAppID = null;
                card.readToken = null;
                System.out.println("stand-in server: card " + serial + " unenrolled, " + str(e.getAsJsonObject(), "unenrolReason"));
            }
        }
        JsonObject r = result(true);
        return unknown.isEmpty() ? r : fail(r, "Unknown card serial number(s): " + String.join(", ", unknown));
    }

    /** The first card of the membership not yet on this app, and the serials of the others. */
    private JsonObject getLoadCardList(Call c) throws Exception {
        JsonObject r = result(true);
        Seed.Member m = members.get(upper(str(c.body, "schemeMemberNumber")));
        Seed.Scheme s = m == null ? null : scheme(m.scheme);
        if (m == null || !c.account.memberships.containsKey(m.registrationNumber) || s != scheme(str(c.body, "globalSchemeID"))) {
            return fail(r, "No membership of this scheme was found for your account.");
        }
        JsonArray others = new JsonArray();
        boolean onAnotherDevice = false;
        for (Seed.Card card : m.cards) {
            if (!card.active || c.appId.equals(card.loadedAppID)) {
                continue;
            }
            if (!r.has("cardData")) {
                addCardData(r, s, card, str(c.body, "iVKey"));
                onAnotherDevice = card.loadedAppID != null;
            } else {
                others.add(card.serialNumber);
            }
        }
        r.add("otherCardSerialNumbers", others);
        r.addProperty("isCardLoadedOnAnotherDevice", onAnotherDevice);
        return r;
    }

    private JsonObject getCardData(Call c) throws Exception {
        JsonObject r = result(true);
        Seed.Card card = ownedCard(c.account, str(c.body, "serialNumber"), str(c.body, "globalSchemeID"));
        if (card == null) {
            return fail(r, "This card could not be found for your account.");
        }
        addCardData(r, scheme(card.member.scheme), card, str(c.body, "iVKey"));
        boolean here = c.appId.equals(card.loadedAppID);
        if (here) {
            card.forceCardDataRefresh = false;
            r.addProperty("cardReadToken", card.readToken);
        }
        r.addProperty("isCardLoadedOnAnotherDevice", card.loadedAppID != null && !here);
        return r;
    }

    private void addCardData(JsonObject r, Seed.Scheme s, Seed.Card card, String iv) throws Exception {
        if (iv == null || iv.getBytes(StandardCharsets.UTF_8).length != 16) {
            throw new HttpError(400, "iVKey must have 16 characters");
        }
        String plain = CardData.json(s, card);
        r.addProperty("cardData", CardData.encrypt(s.info.get("cardDataEncryptionKey").getAsString(), iv, plain));
        r.addProperty("cardDataSignature", CardData.sign(privateKey, plain));
        r.addProperty("cardDataSyncDateTime", card.updated);
    }

    private JsonObject getCardManifest(Call c) {
        JsonArray list = new JsonArray();
        for (Seed.Card card : ownedCards(c.account)) {
            list.add(obj("serialNumber", card.serialNumber, "isActive", card.active,
                    "forceCardDataRefresh", card.forceCardDataRefresh, "loadedAppID", card.loadedAppID));
        }
        return obj("cardManifestList", list, "refreshAppData", false, "timeWarningThresholdSeconds", 300,
                "serverDateTimeUTC", CardData.iso(System.currentTimeMillis()));
    }

    /** Reads of the account's cards after lastUpdated; lastUpdated comes back as the latest read returned. */
    private JsonObject getSwipes(Call c) {
        long since = appDate(str(c.body, "lastUpdated")), latest = since;
        Set<String> serials = new HashSet<>();
        for (Seed.Card card : ownedCards(c.account)) {
            serials.add(card.serialNumber);
        }
        JsonArray list = new JsonArray();
        for (Seed.Swipe s : seed.swipes) {
            long at = CardData.millis(s.swipeDateTime);
            if (!serials.contains(s.cardSerialNumber) || at <= since) {
                continue;
            }
            JsonObject o = GSON.toJsonTree(s).getAsJsonObject();
            o.addProperty("swipeDateTimeInMS", at);
            o.addProperty("globalSchemeID", cards.get(s.cardSerialNumber).member.scheme);
            list.add(o);
            latest = Math.max(latest, at);
        }
        return obj("success", true, "swipes", list, "lastUpdated", CardData.iso(Math.max(latest, 0)));
    }

    /** System messages and those of the account's schemes, not deleted, newer than IAMDeltaToken. */
    private JsonObject getIam(Call c) {
        long since = c.body.has("IAMDeltaToken") ? c.body.get("IAMDeltaToken").getAsLong() : Long.MIN_VALUE;
        JsonArray list = new JsonArray();
        for (Seed.Message msg : seed.messages) {
            String memberNumber = "";
            for (String reg : c.account.memberships.keySet()) {
                if (members.get(reg).scheme.equals(msg.globalSchemeId)) {
                    memberNumber = reg;
                }
            }
            if ((msg.globalSchemeId != null && memberNumber.isEmpty()) || c.account.deletedIams.contains(msg.iamId) || msg.ts <= since) {
                continue;
            }
            JsonObject payload = obj("id", msg.iamId, "globalSchemeId", msg.globalSchemeId, "ts", msg.ts, "logoType", msg.logoType,
                    "rno", parse(GSON.toJson(msg.rno).replace("{server}", baseUrl()).replace("{scheme-member-number}", memberNumber)));
            list.add(obj("iamId", msg.iamId, "iamDataPayLoad", GSON.toJson(payload), "iamTimestamp", msg.ts,
                    "title", msg.title, "message", msg.message, "isRead", c.account.readIams.contains(msg.iamId)));
        }
        return obj("inAppMessages", list);
    }

    private JsonObject postIamStats(Call c) {
        JsonArray list = c.body.has("iamStats") ? c.body.getAsJsonArray("iamStats") : new JsonArray();
        for (JsonElement e : list) {
            String iamId = str(e.getAsJsonObject(), "iamId"), type = str(e.getAsJsonObject(), "iamAppEventType");
            iamStats.add(iamId + " " + type);
            if ("Read".equals(type)) {
                c.account.readIams.add(iamId);
            } else if ("Deleted".equals(type)) {
                c.account.deletedIams.add(iamId);
            }
        }
        return result(true);
    }

    private JsonObject securePing(Call c) {
        return obj("success", true, "value", str(c.body, "value"));
    }

    private JsonObject resetPasswordInitialise(Call c) {
        JsonObject r = result(true);
        Seed.Account a = accounts.get(lower(str(c.body, "emailAddress")));
        String session = str(c.body, "sessionID");
        if (a == null || session == null) {
            return fail(r, "We could not find an account with that email address.");
        }
        Reset reset = new Reset();
        reset.email = a.email;
        reset.expires = System.currentTimeMillis() + 15 * 60 * 1000;
        resets.put(session, reset);
        JsonArray numbers = new JsonArray();
        if (a.mobileNumber != null && a.mobileNumber.length() > 3) {
            numbers.add(obj("numberID", "mobile-1",
                    "numberDisplay", "+" + a.mobileNumberCountryCode + " *******" + a.mobileNumber.substring(a.mobileNumber.length() - 3)));
        }
        r.add("mobileNumbers", numbers);
        return r;
    }

    private JsonObject resetPasswordSendPin(Call c) {
        JsonObject r = result(true);
        Reset reset = resets.get(str(c.body, "sessionID"));
        if (reset == null || !reset.email.equalsIgnoreCase(str(c.body, "emailAddress")) || reset.expires < System.currentTimeMillis()) {
            return fail(r, "Your password reset has expired. Please start again.");
        }
        Seed.Account a = accounts.get(lower(reset.email));
        reset.pin = String.format("%06d", random.nextInt(1000000));
        String to = str(c.body, "mobileID") == null ? "email to " + a.email : "SMS to +" + a.mobileNumberCountryCode + a.mobileNumber;
        send(to + ": Your Vircarda password reset PIN is " + reset.pin);
        return r;
    }

    private JsonObject resetPassword(Call c) {
        JsonObject r = result(true);
        Reset reset = resets.get(str(c.body, "sessionID"));
        if (reset == null || !reset.email.equalsIgnoreCase(str(c.body, "emailAddress")) || reset.expires < System.currentTimeMillis()) {
            r.addProperty("expired", true);
            return fail(r, "Your password reset has expired. Please start again.");
        }
        if (reset.pin == null || !reset.pin.equals(str(c.body, "pin"))) {
            return fail(r, "The PIN is incorrect.");
        }
        String password = str(c.body, "newPassword");
        if (password == null || password.length() < 8) {
            return fail(r, "The new password must have at least 8 characters.");
        }
        accounts.get(lower(reset.email)).password = password;
        resets.remove(str(c.body, "sessionID"));
        return r;
    }

    private JsonObject forgottenUserName(Call c) {
        String wanted = digits(str(c.body, "mobileNumberCountryCode")) + digits(str(c.body, "mobileNumber")).replaceFirst("^0", "");
        for (Seed.Account a : accounts.values()) {
            if (a.mobileNumber != null && wanted.equals(digits(a.mobileNumberCountryCode) + digits(a.mobileNumber).replaceFirst("^0", ""))) {
                send("SMS to +" + wanted + ": Your Vircarda account email address is " + a.email);
                return result(true);
            }
        }
        return fail(result(true), "We could not find an account with that mobile number.");
    }

    // ------------------------------------------------------------------ other URLs

    /** render-data / render-resources; an up-to-date deltaToken gets no data. */
    private JsonObject render(String msSchemeId, String kind, String deltaToken) {
        Seed.Scheme s = null;
        for (Seed.Scheme candidate : seed.schemes) {
            if (candidate.info.get("msSchemeID").getAsString().equalsIgnoreCase(msSchemeId)) {
                s = candidate;
            }
        }
        if (s == null || !(kind.equals("render-data") || kind.equals("render-resources"))) {
            throw new HttpError(404, "Unknown scheme or resource");
        }
        String version = "v" + s.renderVersion;
        JsonArray data = new JsonArray();
        for (JsonObject item : version.equals(deltaToken) ? new ArrayList<JsonObject>() : s.renderItems) {
            if (kind.equals("render-data")) {
                data.add(item);
            } else if (str(item, "imageId") != null) {
                data.add(obj("id", str(item, "imageId"), "data", CardData.b64(CardData.png(428, 270, Color.decode(str(item, "colour"))))));
            }
        }
        return obj("data", data, "deltaToken", version);
    }

    /** A qualification file of the scheme (the ids are in the card XML), as FileDownloadResponse. */
    private JsonObject file(String schemeId, String fileId) {
        for (Seed.Card card : cards.values()) {
            for (Seed.Qualification q : card.qualifications) {
                for (Seed.FileRef f : q.files) {
                    if (f.id.equals(fileId) && card.member.scheme.equalsIgnoreCase(schemeId)) {
                        Seed.Member m = card.member;
                        return obj("ContentType", "application/pdf", "FileData", CardData.b64(CardData.pdf(q.title,
                                "Awarded to " + m.firstName + " " + m.surname, "Registration number " + m.registrationNumber,
                                "Category: " + q.category, "Expiry date: " + q.expiryDate, "Issued by " + scheme(m.scheme).issuedBy,
                                "File: " + f.name)));
                    }
                }
            }
        }
        throw new HttpError(404, "Unknown file " + fileId);
    }

    /** Target of the in-app message send_result buttons. */
    private JsonObject iamResult(String iamId, String memberNumber, String answer) {
        for (Seed.Message msg : seed.messages) {
            if (msg.iamId.equals(iamId)) {
                send("result for " + iamId + " from [" + memberNumber + "]: " + answer);
                return obj("iamId", iamId, "schemeMemberNumber", memberNumber, "answer", answer);
            }
        }
        throw new HttpError(404, "Unknown message " + iamId);
    }

    // ------------------------------------------------------------------ helpers

    /** The scheme's SchemeInfo, with the account's membership number and join date when it has one. */
    private JsonObject info(Seed.Scheme s, Seed.Account account) {
        JsonObject info = s.info.deepCopy();
        info.addProperty("dataEndPoint", str(info, "dataEndPoint").replace("{server}", baseUrl()));
        info.addProperty("icon", icons.get(s.id()));
        if (account != null) {
            for (Map.Entry<String, String> e : account.memberships.entrySet()) {
                if (members.get(e.getKey()).scheme.equals(s.id())) {
                    info.addProperty("schemeMemberNumber", e.getKey());
                    info.addProperty("joinDate", e.getValue());
                }
            }
        }
        return info;
    }

    private Seed.Scheme scheme(String globalSchemeId) {
        for (Seed.Scheme s : seed.schemes) {
            if (s.id().equalsIgnoreCase(globalSchemeId)) {
                return s;
            }
        }
        return null;
    }

    private Seed.Account ownerOf(Seed.Member m) {
        for (Seed.Account a : accounts.values()) {
            if (a.memberships.containsKey(m.registrationNumber)) {
                return a;
            }
        }
        return null;
    }

    private List<Seed.Card> ownedCards(Seed.Account a) {
        List<Seed.Card> owned = new ArrayList<>();
        for (String reg : a.memberships.keySet()) {
            owned.addAll(members.get(reg).cards);
        }
        return owned;
    }

    /** A card of one of the account's memberships (of the given scheme, when one is given). */
    private Seed.Card ownedCard(Seed.Account a, String serial, String globalSchemeId) {
        Seed.Card card = cards.get(upper(serial));
        boolean owned = card != null && a.memberships.containsKey(card.member.registrationNumber);
        return owned && (globalSchemeId == null || card.member.scheme.equalsIgnoreCase(globalSchemeId)) ? card : null;
    }

    private void send(String message) {
        outbox.add(message);
        System.out.println("stand-in server: " + message);
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The app sends dates as "/Date(ms+hhmm)/"; absent gives Long.MIN_VALUE. */
    private static long appDate(String value) {
        if (value == null) {
            return Long.MIN_VALUE;
        }
        Matcher m = APP_DATE.matcher(value);
        if (!m.matches()) {
            throw new HttpError(400, "Bad date " + value);
        }
        return Long.parseLong(m.group(1));
    }

    private static JsonObject result(boolean success) {
        return obj("success", success);
    }

    /** A JSON object from name, value pairs; null values are left out of the reply. */
    private static JsonObject obj(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            o.add((String) nameValues[i], GSON.toJsonTree(nameValues[i + 1]));
        }
        return o;
    }

    private static JsonObject fail(JsonObject r, String reason) {
        r.addProperty("success", false);
        r.addProperty("failureReason", reason);
        return r;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String lower(String v) {
        return v == null ? null : v.trim().toLowerCase(Locale.ROOT);
    }

    private static String upper(String v) {
        return v == null ? null : v.trim().toUpperCase(Locale.ROOT);
    }

    private static String digits(String v) {
        return v == null ? "" : v.replaceAll("\\D", "");
    }
}
