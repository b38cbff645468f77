/*
 * Exercises WebServiceManager's server calls for one registered account against the test server
 * from TestEnv.server(). Synchronous calls take the application Context and return their response
 * directly. Callback calls go through reply() and call(), which block by running the main looper
 * until the callback fires. Several tests depend on the order of calls inside them: a member is
 * verified before its cards or swipes are asked for, and a scheme is fetched before its key or IDs
 * are used.
 */
package rpl.vircarda;

import static org.junit.Assert.*;

import android.content.Context;
import android.rpl.skillswallet.global.*;
import android.rpl.skillswallet.models.*;
import android.rpl.skillswallet.webservices.*;
import android.rpl.skillswallet.webservices.okhttp.enumHttpResponseStatus;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.cards.util.*;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;
import app.webservice.WebServiceCallback;

/** Each family of server calls through WebServiceManager, as the app makes them, for a logged-in device. */
@RunWith(AppTestRunner.class)
public class WebServiceCallsTest {
    /**
     * The application instance, passed as the Context to the synchronous calls such as
     * verifySchemeMemberCheck, getRegionInfo and getRenderItemsSync.
     */
    private final Context app = AppMain.getInstance();

    /**
     * Runs before each test, so every test starts logged in with a newly registered account;
     * accountAndRegionCalls reads this email and mobile number back.
     */
    @Before
    public void loggedIn() throws Exception {
        Accounts.register("web.user@example.com", "Passw0rdWeb", "44", "7700900888");
    }

    @Test
    public void schemeVerificationAndConfig() {
        // The synchronous check must report both HTTP success and isVerified for the right PIN.
        VerifySchemeMemberCheckResponse checked = WebServiceManager.verifySchemeMemberCheck(app, new VerifySchemeMemberCheckRequest("CSCS-100234", Map.of("pin", "1234")));
        assertTrue(checked.isHTTPSuccess() && checked.isVerified);
        assertEquals("CSCS", checked.schemeInfoLite.globalSchemeID);
        // A wrong PIN for the same member still yields a response, but with isVerified false.
        assertFalse(WebServiceManager.verifySchemeMemberCheck(app, new VerifySchemeMemberCheckRequest("CSCS-100234", Map.of("pin", "9999"))).isVerified);
        assertTrue(WebServiceManager.verifySchemeMemberCheck(app, new VerifySchemeMemberCheckRequest("CSCS-100301", Map.of("pin", "1357"))).isMembershipAlreadyInUse);

        // In the callback form, SKG-200117 with only a PIN is expected to come back with two
        // verification values still missing.
        VerifySchemeMemberResponse extra = (VerifySchemeMemberResponse) call(cb -> WebServiceManager.verifySchemeMember("v", cb, "SKG-200117", Map.of("pin", "8642")));
        assertTrue(extra.areMissingValues);
        assertEquals(2, extra.missingVerificationValues.size());
        VerifySchemeMemberResponse verified = (VerifySchemeMemberResponse) call(cb -> WebServiceManager.verifySchemeMember("v", cb, "CSCS-100234", Map.of("pin", "1234")));
        assertTrue(verified.success && verified.isVerified);

        GetSchemeInfoResponse info = (GetSchemeInfoResponse) call(cb -> WebServiceManager.getSchemeInfo("s", cb, "SKG"));
        assertEquals("SKG", info.schemeInfo.schemePrefix);
        // The first membership in the app config is expected to be CSCS-100234, the member
        // verified just above.
        GetAppConfigResponse config = (GetAppConfigResponse) call(cb -> WebServiceManager.getAppConfig("c", cb));
        assertEquals("CSCS-100234", config.schemeMembershipInfo.get(0).schemeMemberNumber);
        assertEquals("CSCS", config.schemeInfo.get(0).globalSchemeID);
        assertNotNull(config.getRegionConfig());
    }

    @Test
    public void cardCalls() throws Exception {
        // The member is verified, and the scheme's cardDataEncryptionKey fetched, before the card
        // calls, because decryption below needs that key.
        call(cb -> WebServiceManager.verifySchemeMember("v", cb, "CSCS-100235", Map.of("pin", "2468")));
        String key = ((GetSchemeInfoResponse) call(cb -> WebServiceManager.getSchemeInfo("s", cb, "CSCS"))).schemeInfo.cardDataEncryptionKey;

        // reply() is used instead of call() because decryptMemberCard needs the iVKey from the
        // request, alongside the key, signature and sync time from the response.
        Reply list = reply(cb -> WebServiceManager.getLoadCardList("l", cb, "CSCS-100235", "CSCS"));
        GetLoadCardListResponse loadable = (GetLoadCardListResponse) list.result;
        assertEquals("CSCS0001000002", CardUtils.decryptMemberCard(loadable.cardData, loadable.cardDataSignature, key,
                ((GetLoadCardListRequest) list.request).iVKey, loadable.cardDataSyncDateTime).cardDataResponse.serialNumber);
        // Only one card comes back as encrypted data; the member's other card is named by serial
        // number and fetched on its own by getCardData below.
        assertEquals(List.of("CSCS0001000003"), loadable.otherCardSerialNumbers);

        Reply data = reply(cb -> WebServiceManager.getCardData("d", cb, "CSCS0001000003", "CSCS"));
        GetCardDataResponse card = (GetCardDataResponse) data.result;
        assertEquals("CSCS0001000003", CardUtils.decryptMemberCard(card.cardData, card.cardDataSignature, key,
                ((GetCardDataRequest) data.request).iVKey, card.cardDataSyncDateTime).cardDataResponse.serialNumber);
        assertFalse(card.isCardLoadedOnAnotherDevice);

        // Enrolling returns a read token, and the manifest then lists this device's
        // AppPreferences.databaseKey as the card's loadedAppID. Unenrolling clears it back to
        // null.
        assertNotNull(((EnrolCardResponse) call(cb -> WebServiceManager.enrolCard("e", cb, "CSCS", "CSCS0001000003"))).cardReadToken);
        assertEquals(AppPreferences.databaseKey, manifest().get("CSCS0001000003").loadedAppID);
        ArrayList<CardToUnEnrol> unenrol = new ArrayList<>(List.of(new CardToUnEnrol("CSCS0001000003", enumCardUnenrolReason.UNENROLLED_BY_USER)));
        assertTrue(((UnenrolCardResponse) call(cb -> WebServiceManager.unenrolCard("u", cb, unenrol))).success);
        assertNull(manifest().get("CSCS0001000003").loadedAppID);
    }

    @Test
    public void swipesSinceLastUpdate() {
        call(cb -> WebServiceManager.verifySchemeMember("v", cb, "CSCS-100234", Map.of("pin", "1234")));
        // A null since-date asks for all swipes, expected in the order IN then OUT.
        GetSwipesResponse all = (GetSwipesResponse) call(cb -> WebServiceManager.getSwipes("w", cb, null));
        assertEquals(List.of("IN", "OUT"), all.swipes.stream().map(s -> s.swipeTypeCode).collect(Collectors.toList()));
        Swipe first = all.swipes.get(0);
        // Asking from the first swipe's own time gives back one of the two swipes, along with the
        // expected lastUpdated value.
        GetSwipesResponse later = (GetSwipesResponse) call(cb -> WebServiceManager.getSwipes("w", cb, new Date(first.swipeDateTimeInMS)));
        assertEquals(1, later.swipes.size());
        assertEquals("2024-11-25T16:05:44Z", later.lastUpdated);
    }

    @Test
    public void inAppMessagesAndStats() {
        // With a null timestamp getIAM returns the messages from the start; the first is expected
        // to be an unread welcome message.
        IAM welcome = ((GetIAMResponse) call(cb -> WebServiceManager.getIAM("i", cb, null))).inAppMessages.get(0);
        assertEquals("Welcome to Vircarda", welcome.title);
        assertFalse(welcome.isRead);

        // Posting a Read stat for that message shows up in the next getIAM as isRead true.
        List<IAMStat> stats = List.of(new IAMStat(welcome.iamId, IAMAppEventType.Read, System.currentTimeMillis()));
        assertTrue(((PostIAMStatsResponse) call(cb -> WebServiceManager.postIAMStats("p", cb, stats))).getSuccess());
        assertTrue(((GetIAMResponse) call(cb -> WebServiceManager.getIAM("i", cb, null))).inAppMessages.get(0).isRead);
        // Asking from the message's own iamTimestamp returns no messages.
        assertTrue(((GetIAMResponse) call(cb -> WebServiceManager.getIAM("i", cb, welcome.iamTimestamp))).inAppMessages.isEmpty());
    }

    @Test
    public void accountAndRegionCalls() {
        GetAccountInfoResponse account = (GetAccountInfoResponse) call(cb -> WebServiceManager.getAccountInfo("a", cb));
        assertEquals("web.user@example.com", account.emailAddress);
        assertEquals("7700900888", account.mobileNumber);
        // Reporting a new device token for this device's databaseKey must succeed; SecurePing is
        // checked for its status only.
        assertTrue(((DeviceTokenHasChangedResponse) call(cb -> WebServiceManager.appDeviceTokenHasChanged("t", cb, AppPreferences.databaseKey, "fcm-token-2"))).success);
        assertEquals(ResultStatus.SUCCESS, reply(cb -> WebServiceManager.SecurePing("p", cb)).status);

        // getRegionInfo is synchronous. The first region points at AppMain.serverUrl and lists
        // both schemes by prefix.
        GetRegionInfoResponse regions = WebServiceManager.getRegionInfo(app);
        assertEquals(AppMain.serverUrl, regions.regionList.get(0).url);
        assertEquals(List.of("CSCS", "SKG"), regions.regionList.get(0).schemes.stream().map(s -> s.prefix).collect(Collectors.toList()));
    }

    @Test
    public void renderResourcesAndDownloads() throws Exception {
        // The scheme is saved first because the render calls take its msSchemeID and the download
        // takes its schemeID.
        Scheme scheme = SchemeHelper.saveScheme(((GetSchemeInfoResponse) call(cb -> WebServiceManager.getSchemeInfo("s", cb, "CSCS"))).schemeInfo, true);

        // A null delta token gives the full set of five items; passing back the returned
        // deltaToken gives an empty list.
        GetRenderItemsResponse items = WebServiceManager.getRenderItemsSync(app, scheme.msSchemeID, null);
        assertEquals(5, items.data.size());
        assertTrue(WebServiceManager.getRenderItemsSync(app, scheme.msSchemeID, items.deltaToken).data.isEmpty());
        GetRenderImagesResponse images = WebServiceManager.getRenderImagesSync(app, scheme.msSchemeID, null);
        RenderResourceImage image = images.data.get(0);
        // UUID.fromString throws if the id is not a UUID, so this line is itself the check.
        UUID.fromString(image.id);
        // A PNG file starts with one signature byte followed by the ASCII letters PNG, so bytes 1
        // to 3 of the decoded data are compared.
        assertEquals("PNG", new String(Base64.decode(image.data, Base64.DEFAULT), 1, 3));
        // An unknown scheme shows up as an HTTP_ERROR status on the response rather than as an
        // exception.
        assertEquals(enumHttpResponseStatus.HTTP_ERROR, WebServiceManager.getRenderImagesSync(app, "no-such-scheme", null).getHttpResponseStatus());

        FileDownloadItemAttachmentResponse file = (FileDownloadItemAttachmentResponse) call(cb ->
                WebServiceManager.fileDownloadItemAttachment(app, scheme.schemeID, "f", cb, "file-0001"));
        assertEquals("application/pdf", file.ContentType);
        assertEquals("%PDF", new String(Base64.decode(file.FileData, Base64.DEFAULT), 0, 4));

        // sendResult takes a full URL. The server records what it received in its outbox, so the
        // first entry shows the message id, member number and answer.
        assertTrue(WebServiceManager.sendResult(app, AppMain.serverUrl + "iam/result/iam-0002/CSCS-100234?answer=yes").isHTTPSuccess());
        assertEquals("result for iam-0002 from [CSCS-100234]: yes", TestEnv.server().outbox().get(0));
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceThenRefusedRefreshLogsOut() {
        // The refresh token held before expiry. After the access token expires, a successful call
        // must have replaced it and stored the new one in the account database.
        String used = AuthTokenManager.refreshToken;
        TestEnv.server().expireAccessTokens();
        assertEquals(ResultStatus.SUCCESS, reply(cb -> WebServiceManager.getAccountInfo("a", cb)).status);
        assertNotEquals(used, AuthTokenManager.refreshToken);
        assertEquals(AuthTokenManager.refreshToken, CardUpdater.RplAccountDb.getAccountToken());

        // a refresh token is good for one refresh only
        TestEnv.server().expireAccessTokens();
        // Putting back the already used refresh token makes the next refresh fail, so the call
        // ends UNAUTHORISED.
        AuthTokenManager.refreshToken = used;
        assertEquals(ResultStatus.UNAUTHORISED, reply(cb -> WebServiceManager.getAccountInfo("a", cb)).status);
        // With no refresh token at all, the call also ends UNAUTHORISED.
        AuthTokenManager.refreshToken = null;
        assertEquals(ResultStatus.UNAUTHORISED, reply(cb -> WebServiceManager.getAccountInfo("a", cb)).status);
    }

    /**
     * Card manifest keyed by serial number; Collectors.toMap throws if a serial number appears
     * twice.
     */
    private Map<String, CardManifest> manifest() {
        return ((GetCardManifestResponse) call(cb -> WebServiceManager.getCardManifest("m", cb))).cardManifestList.stream()
                .collect(Collectors.toMap(m -> m.serialNumber, m -> m));
    }

    /**
     * What a callback hands back: the result, the request object WebServiceManager built, and the
     * status.
     */
    private static final class Reply {
        Object result, request;
        ResultStatus status;
    }

    /** Makes the call and waits for its callback. */
    private static Reply reply(Consumer<WebServiceCallback> call) {
        // The callback runs only once waitFor idles the main looper, so the reply is carried out
        // through this reference and polled.
        AtomicReference<Reply> done = new AtomicReference<>();
        call.accept((id, result, status, request, message) -> {
            Reply r = new Reply();
            r.result = result;
            r.status = status;
            r.request = request;
            done.set(r);
        });
        // waitFor fails the test after about 20 seconds if the callback never arrives.
        TestEnv.waitFor("the reply", () -> done.get() != null);
        return done.get();
    }

    /** The result of a call that must succeed. */
    private static Object call(Consumer<WebServiceCallback> call) {
        Reply r = reply(call);
        // Any status other than SUCCESS fails the test here, before the caller casts the result.
        assertEquals(ResultStatus.SUCCESS, r.status);
        return r.result;
    }
}
