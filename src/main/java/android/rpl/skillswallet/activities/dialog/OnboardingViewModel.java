/*
 * Runs the onboarding flow. It checks a scheme registration number and PIN, draws the member's
 * card, creates or joins an account, and then enrols and stores that card. Host screens call
 * public methods such as verifyRegistration, registerAccount and startCheck, and observe the
 * MutableLiveData fields for progress text, dialogs and finished steps. The verify check runs on
 * an RxJava io thread. The account, token, config, membership and enrol calls go through
 * WebServiceManager callbacks, each starting the next. Later steps read checkResponse,
 * checkRequest, scheme and cardData, which the card check sets, so that check must succeed before
 * a card can be enrolled.
 */
package android.rpl.skillswallet.activities.dialog;

import app.cards.model.CardMapper;
import app.cards.parser.CardDataParser;
import app.cards.util.CardUtils;
import app.cards.util.DateUtils2;
import app.cards.core.util.DeviceInfo;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.IdGenerator;
import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;
import app.error.AuthException;
import app.error.ServerException;
import app.storage.facade.CardUpdater.CardDb;
import app.storage.facade.CardUpdater.RplAccountDb;
import app.storage.facade.CardUpdater.SchemeEnrolmentDb;
import app.storage.facade.CardUpdater.CardUnenrolDb;
import app.webservice.ResultStatus;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.AuthTokenManager;
import android.rpl.skillswallet.models.MemberCardDataFormatted;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.services.RenderResourceDownloader;
import android.rpl.skillswallet.webservices.EnrolCardRequest;
import android.rpl.skillswallet.webservices.EnrolCardResponse;
import android.rpl.skillswallet.webservices.GetAppConfigResponse;
import android.rpl.skillswallet.webservices.RegionScheme;
import android.rpl.skillswallet.webservices.RegisterAppExistingAccountRequest;
import android.rpl.skillswallet.webservices.RegisterAppExistingAccountResponse;
import android.rpl.skillswallet.webservices.RegisterAppNewAccountRequest;
import android.rpl.skillswallet.webservices.RegisterAppNewAccountResponse;
import android.rpl.skillswallet.webservices.VerifySchemeMemberCheckRequest;
import android.rpl.skillswallet.webservices.VerifySchemeMemberCheckResponse;
import android.rpl.skillswallet.webservices.VerifySchemeMemberRequest;
import android.rpl.skillswallet.webservices.VerifySchemeMemberResponse;
import android.rpl.skillswallet.webservices.VircardaServerInfo;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.auth.GetTokenResponse;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import com.raygun.raygun4android.RaygunClient;

import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import rpl.vircarda.R;

import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;

/**
 * Every status field is written with postValue. The chained web-service callbacks can therefore
 * set them from any thread, and observers still receive the values on the main thread.
 */
public class OnboardingViewModel extends AndroidViewModel {
	/**
	 * Posted only by signalCardAdded. Nothing else in this class sets it.
	 */
	private MutableLiveData<Boolean> cardAdded = new MutableLiveData<Boolean>();
	/**
	 * Fires after applyCardImages has stored both rounded images. From then on getFrontImage and
	 * getBackImage return bitmaps instead of null.
	 */
	private MutableLiveData<Boolean> cardImagesReady = new MutableLiveData<Boolean>();
	/**
	 * Posted only by signalVerified, which the host calls.
	 */
	private MutableLiveData<Boolean> verifyDone = new MutableLiveData<Boolean>();
    /**
     * Final signal of the flow. It is posted when the card is stored, when a login has no
     * registration number to add, and by the dismiss handlers of the dialogs that end onboarding
     * after an account exists.
     */
    private MutableLiveData<Boolean> cardLoaded = new MutableLiveData<Boolean>();
    private MutableLiveData<Boolean> forgottenPasswordRequested = new MutableLiveData<Boolean>();
    private MutableLiveData<Boolean> faqRequested = new MutableLiveData<Boolean>();
    /**
     * Text for the progress indicator. A null value, posted by clearLoading, means nothing is
     * loading. Every dialog helper below clears it before posting its dialog, so a dialog never
     * appears over a spinner.
     */
    private MutableLiveData<String> loadingMessage = new MutableLiveData<String>();
    /**
     * Carries the title, body and either a DialogType or a dismiss listener for the host to show.
     * Listeners attached here carry the flow forward, for example posting cardLoaded or opening
     * login.
     */
    private MutableLiveData<DialogConfig> dialog = new MutableLiveData<DialogConfig>();
    private MutableLiveData<String> supportNumber = new MutableLiveData<String>();
    /**
     * Posted by signalVerifyCheckDone, which startRegistration also calls when the welcome step
     * ends.
     */
    private MutableLiveData<Boolean> verifyCheckDone = new MutableLiveData<Boolean>();
    /**
     * These three flags are all posted on each validateRegistrationInput call, true meaning the
     * field failed its pattern. Posting false clears an earlier error on a field the user has
     * corrected.
     */
    private MutableLiveData<Boolean> emailInvalid = new MutableLiveData<Boolean>();
    private MutableLiveData<Boolean> passwordInvalid = new MutableLiveData<Boolean>();
    private MutableLiveData<Boolean> mobileInvalid = new MutableLiveData<Boolean>();
    private MutableLiveData<Boolean> enrolDone = new MutableLiveData<Boolean>();

    /**
     * Kept only from a verified check response. It holds the encrypted card data, signature, sync
     * time, scheme info and support number that later steps read. It stays null until a verified
     * check, so publishSupportNumber and getResponseCardData need one first.
     */
    private VerifySchemeMemberCheckResponse checkResponse;
    /**
     * Decrypted card built by buildCardData. Its cardDataResponse supplies the serial number, the
     * render input and the values saved in saveCardToDatabase.
     */
    private MemberCardDataFormatted cardData;
    /**
     * Front at index 0 and back at index 1 once rendering succeeds. Null before that.
     */
    private Bitmap[] cardImages = null;
    /**
     * Scheme saved by SchemeHelper during the verify check. Its ids drive membership, enrolment,
     * rendering, metadata lookup and the app-config duplicate test.
     */
    private Scheme scheme;

    /**
     * verifyRegistration formats registrationNumber and trims pin. The email, password and mobile
     * fields come from registerAccount, with both mobile fields empty unless both were given.
     */
    private String registrationNumber, pin, emailAddress, password, mobileCountryCode, mobileNumber;
    /**
     * Reset to false by each verifyRegistration call and read through isPending.
     */
    private boolean pending = false;
    /**
     * Built on the io thread in checkSchemeAndVerify. Its iVKey is later passed to
     * decryptMemberCard, so it must be the request whose response is held in checkResponse.
     */
    private VerifySchemeMemberCheckRequest checkRequest;
    /**
     * Worked example: a 2500-character JSON payload is cut to its first 1000 characters by
     * reportFailure. Shorter payloads are sent whole.
     */
    private static int maxPayloadLength = 1000; // maximum length of the request/response JSON added to error reports

    public OnboardingViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> getForgottenPasswordRequested() {
        return forgottenPasswordRequested;
    }

    public MutableLiveData<Boolean> getEmailInvalid() {
        return emailInvalid;
    }

    public MutableLiveData<Boolean> getPasswordInvalid() {
        return passwordInvalid;
    }

    public String getMemberEmail() {
        if (checkResponse != null && !TextUtils.isEmpty(checkResponse.memberEmailAddress)) {
            String email = checkResponse.memberEmailAddress;

            // remove any spaces from the address
            email = email.replace(" ", "");
            return email;
        }

        return "";
    }

    public MutableLiveData<Boolean> getCardAdded() {
        return cardAdded;
    }

    public MutableLiveData<Boolean> getFaqRequested() {
        return faqRequested;
    }

    /**
     * Validation posts the three invalid flags before anything is stored. On failure the loading
     * message is cleared and no field changes. A country code without a number, or a number
     * without a code, leaves both mobile fields empty.
     */
    public void registerAccount(String email,  String password,  String countryCode,  String mobileNumber) {
        setLoadingMessage("Registering your Vircarda account...");
        boolean success = validateRegistrationInput(email, password, mobileNumber);

        if (!success) {
            clearLoading();
            return;
        }

        this.emailAddress = email;
        this.password = password;

        // capture mobile number and country code, but only if both values are NOT empty
        this.mobileNumber = "";
        this.mobileCountryCode = "";
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(mobileNumber)) {
            this.mobileCountryCode = countryCode;
            this.mobileNumber = mobileNumber;
        }

        registerNewAccount();
    }

    public MutableLiveData<String> getSupportNumberLive() {
        return supportNumber;
    }

    public void signalFaqRequested() {
        faqRequested.postValue(true);
    }

    public MutableLiveData<DialogConfig> getDialog() {
        return dialog;
    }

    public void signalForgottenPasswordRequested() {
        forgottenPasswordRequested.postValue(true);
    }

    public MutableLiveData<String> getLoadingMessage() {
        return loadingMessage;
    }

    public void signalCardAdded() {
        getCardAdded().postValue(true);
    }

    /**
     * Login path for a user with an existing account. Both branches end in authenticate; the
     * second gets there only after the registration call stores the account row.
     */
    public void startCheck(String email, String password) {
        setLoadingMessage("Checking your details...");
        // a device that holds its account row logs back in with its password; a new device registers
        if (IdGenerator.isDeviceRegistered()) authenticate(email, password);
        else registerExistingAccount(email, password);
    }

    /**
     * Needs a verified check, since checkResponse is set only then. The posted value is whatever
     * support number the server sent.
     */
    public void publishSupportNumber() {
        supportNumber.postValue(checkResponse.schemeSupportNumber);
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Stores the formatted number and the trimmed PIN, with null becoming an empty string.
     * checkSchemeAndVerify then reads both through getRegistrationNumber and the args map.
     */
    public void verifyRegistration(String reg, String pin) {
        setLoadingMessage("Verifying registration number...");
        registrationNumber = SchemeHelper.formatSchemeNumber(reg);
        this.pin = pin == null ? "" : pin.trim();
        setPending(false);

        checkSchemeAndVerify();
    }

    public String getPin() {
        return pin;
    }

    public void signalVerified() {
        verifyDone.postValue(true);
    }

    /**
     * Returns the text before the first dash. "ABC-12345" gives "ABC". "-123" has the dash at
     * index 0 and gives "". A number with no dash also gives "".
     */
    public String getSchemePrefix() {
        if (TextUtils.isEmpty(registrationNumber)) return "";

        int pos = registrationNumber.indexOf('-');

        if (pos > 0) {
            return registrationNumber.substring(0, pos);
        }

        return "";
    }

    public void signalVerifyCheckDone() {
        verifyCheckDone.postValue(true);
    }

    /**
     * The welcome step is done: verifyCheckDone tells the host to show the registration number and
     * PIN step.
     */
    public void startRegistration() {
        signalVerifyCheckDone();
    }

    public void showWhyAccountInfo() {
        showOkDialog("Why do I need an account?", "Your Vircarda account lets you log in with your email address and password to reload your cards on this or another device.");
    }

    public MutableLiveData<Boolean> getVerifyDone() {
        return verifyDone;
    }

    public MutableLiveData<Boolean> getEnrolDone() {
        return enrolDone;
    }

    public MutableLiveData<Boolean> getCardImagesReady() {
        return cardImagesReady;
    }

    public MutableLiveData<Boolean> getVerifyCheckDone() {
        return verifyCheckDone;
    }

    //region Testable

    public boolean isPending() {
        return pending;
    }

    /**
     * Maps the prefix of the registration number to a region from AppMain.regionList and applies
     * it. The break leaves only the inner scheme loop, so when several regions list the prefix,
     * the last one scanned sets regionCode. The second loop then takes the first entry with that
     * code. When no region lists the prefix, it returns false and applies nothing.
     */
    public boolean resolveServerInfo() {
        // 1. Resolve region code
        String regionCode = null;
        VircardaServerInfo region = null;

        for (VircardaServerInfo svrInfo : AppMain.regionList) {
            for (RegionScheme scheme : svrInfo.schemes) {
                if (scheme.prefix.equals(getSchemePrefix())) {
                    regionCode = svrInfo.regionCode;
                    break;
                }
            }
        }

        if (regionCode != null) {
            // 2. Resolve region
            for (VircardaServerInfo svrInfo : AppMain.regionList) {
                if (svrInfo.regionCode.equals(regionCode)) {
                    region = svrInfo;
                    break;
                }
            }
        }

        // 3. Apply region
        if (region == null) {
            return false;
        }

        AppMain.applyRegionInfo(getAppMain(), region);

        return true;
    }

    /**
     * Stores the value as given, without the SchemeHelper formatting that verifyRegistration
     * applies.
     */
    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    /**
     * Stores the PIN as given, without the trim and null handling in verifyRegistration.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    //endregion

    public MemberCardDataFormatted getCardDataFormatted() {
        return cardData;
    }

    /**
     * Index 1 holds the back. Null until rendered images are applied, or when the array holds
     * fewer than two.
     */
    public Bitmap getBackImage() {
        return (cardImages != null && cardImages.length > 1) ? cardImages[1] : null;
    }

    public Bitmap getFrontImage() {
        return (cardImages != null && cardImages.length > 0) ? cardImages[0] : null;
    }

    /**
     * Null until buildCardData has decoded a card with a response.
     */
    public String getSerialNumber() {
        return (cardData != null && cardData.cardDataResponse != null) ? cardData.cardDataResponse.serialNumber : null;
    }

    public MutableLiveData<Boolean> getCardLoaded() {
        return cardLoaded;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Prefers the email entered at registration. On the login path through startCheck no email is
     * stored, so it falls back to the member email from the check, which may be empty.
     */
    public String getContactEmail() {
        if (TextUtils.isEmpty(getEmailAddress())) {
            return getMemberEmail();
        } else {
            return getEmailAddress();
        }
    }

    //region Card Check

    @SuppressLint("CheckResult")
    private void checkSchemeAndVerify() {
        // Both guards show the same unknown-prefix dialog. resolveServerInfo fails when no region
        // lists the prefix; hasSchemePrefix is a second test after the region is applied.
        boolean success = resolveServerInfo();

        if (!success) {
            showSchemeVerificationFailed("Scheme Prefix Unknown", "The scheme prefix entered is unknown. Please enter a valid scheme prefix and try again.", new String[0]);
            return;
        }

        if (!AppMain.hasSchemePrefix(getSchemePrefix())) {
            showSchemeVerificationFailed("Scheme Prefix Unknown", "The scheme prefix entered is unknown. Please enter a valid scheme prefix and try again.", new String[0]);
            return;
        }

        // The PIN travels in the args map under the key "pin", not in the request's number field.
        final Map<String, String> args = new HashMap<>();
        args.put("pin", pin);

        // The request is built and sent inside the callable, so both run on the io scheduler. The
        // result or error comes back on the main thread.
        Single.fromCallable(() -> {
            checkRequest = new VerifySchemeMemberCheckRequest(getRegistrationNumber(), args);
            return WebServiceManager.verifySchemeMemberCheck(getAppMain(), checkRequest);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> handleVerifyCheckResponse(response), throwable -> onVerifyCheckError(throwable));
    }

    /**
     * A failure to send the report is only printed, so the user still gets the retry dialog.
     */
    private void onVerifyCheckError(Throwable throwable) {
        try {
            RaygunClient.send(new Throwable("VerifySchemeMemberCheck call failed with exception", throwable));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        showOkDialog("Verification Check", getAppMain().getString(R.string.server_error_please_retry));
    }

    /**
     * Tests the response in order: offline, server failure, verified, and not verified. A server
     * failure is split into a TLS error, a number already in use, and anything else. Only the
     * verified branch with card data goes on, saving the scheme and downloading render resources.
     * Every other branch ends in a dialog that clears the loading message.
     */
    private void handleVerifyCheckResponse(VerifySchemeMemberCheckResponse resp) {
        if (resp.isOffline()) {
            showOkDialog("Offline", "It was not possible to verify your details because your device is offline.\n\nPlease try again when back online.");
        } else if (!resp.success) {
            if (resp.getHttpException() instanceof SSLException) {
                // show to user
                showOkDialog(getAppMain().getString(R.string.ssl_exception_title), getAppMain().getString(R.string.ssl_exception_for_post_android_lollipop));
            } else if (resp.isMembershipAlreadyInUse) {
                // A missing support number becomes an empty string, so the dialog always gets one
                // entry.
                String supportNumber = resp.schemeSupportNumber != null ? resp.schemeSupportNumber : "";

                showRegistrationAlreadyUsed(
                        "Registration Already Used",
                        "It looks like you have used Vircarda before, because the registration number and PIN you entered has already been used.\n\n" +
                                "To reload your card on this device, you will need to login using the email address you used when you first registered your Vircarda account.",
                        new String[]{supportNumber});
            } else {
                showOkDialog("Verification Check", getAppMain().getString(R.string.server_error_please_retry));
            }
        } else if (resp.isVerified) {
            // Stored before the card-data test because getResponseCardData reads it from this
            // field.
            checkResponse = resp;
            if (TextUtils.isEmpty(getResponseCardData())) {
                String supportNumber = resp.schemeSupportNumber != null ? resp.schemeSupportNumber : "";

                showSchemeVerificationFailed("No Cards Found", "No active cards were found for this registration number.", new String[]{supportNumber});
            } else {
                setLoadingMessage("Getting render resources...");

                // ensure scheme directory is saved
                try {
                    // Saved before downloading because rendering and enrolment read its ids. A
                    // save failure stops the flow with the generic error.
                    scheme = SchemeHelper.saveScheme(resp.schemeInfoLite, true);
                } catch (Exception e) {
                    showGenericError();
                    return;
                }

                RenderResourceDownloader rrd = new RenderResourceDownloader(resp.schemeInfoLite.msSchemeID, downloaded -> onRenderResourcesDownloaded(downloaded));

                rrd.download(getAppMain());
            }
        } else {
            String msg = getAppMain().getString(R.string.verification_failed_msg);
            String supportNumber = resp.schemeSupportNumber != null ? resp.schemeSupportNumber : "";
            showSchemeVerificationFailed(null, msg, new String[]{supportNumber});
        }
    }

    //endregion

    //region Scheme Verification

    private void verifySchemeMember() {
        // Runs after the app config shows the scheme is not yet on the account. The registration
        // number is sent upper-cased, with the PIN in the args map.
        setLoadingMessage("Adding your new card...");

        Map<String, String> args = new HashMap<>();
        args.put("pin", getPin());
        WebServiceManager.verifySchemeMember("VerifySchemeMember", (tag, resp, status, request, errMsg) -> {
            onVerifySchemeMemberResult(tag, resp, status, request, errMsg);
        }, getRegistrationNumber().toUpperCase(), args);
    }

    private void onVerifySchemeMemberResult(String tag, Object resp, ResultStatus status, Object request, String errMsg) {
        handleVerifySchemeMemberResult(resp, status, request, errMsg);
    }

    /**
     * UNAUTHORISED sends the user to login and skips the failure dialog. A non-success status goes
     * to handleRegistrationFailure. So does any exception thrown while handling the response,
     * including a failed cast.
     */
    private void handleVerifySchemeMemberResult(Object resp, ResultStatus status, Object request, String errMsg) {
        if (status == ResultStatus.UNAUTHORISED) {
            Navigator.openLogin(getAppMain(), true);
            return;
        }

        boolean success = true;

        if (status == ResultStatus.SUCCESS) {
            try {
                handleVerifySchemeMemberResponse((VerifySchemeMemberResponse) resp, (VerifySchemeMemberRequest) request);
            } catch (Exception e) {
                success = false;
            }
        } else {
            success = false;
        }

        if (!success) {
            // the request holds the PIN, so it is not added to the report
            handleRegistrationFailure("VerifySchemeMember", resp, status, null, errMsg);
        }
    }

    /**
     * The card is enrolled only when the server verified the member and the membership row exists
     * locally. Otherwise the failure is reported, and the dialog ends the step.
     */
    private void handleVerifySchemeMemberResponse(VerifySchemeMemberResponse resp, VerifySchemeMemberRequest request) {
        // Both success and isVerified must be true before the membership row is added. A refused
        // verification skips the database write.
        boolean success = resp.success && resp.isVerified;
        if (success) {
            success = addSchemeMembership(resp.schemeMemberNumber);
        }

        if (success) {
            enrolCard();
        } else {
            String msg = "Your Vircarda account has been created successfully, but something went wrong when adding your new card.\n\n" +
                    "This problem has been automatically reported. \n\nYou can retry adding your card via the app dashboard using the same registration number and PIN.";
            // the request holds the PIN, so it is not added to the report
            reportFailure("VerifySchemeMember call failed unexpectedly during onboarding. The onboarding process was terminated and scheme membership was not added to this account.",
                    resp, null, null, null, null);

            showDialog("Something Went Wrong", msg, di -> onSchemeMemberDismiss(di));
        }
    }

    /**
     * Returns true without writing when a membership for the scheme's global id is already stored,
     * so running again adds no second row. The new row uses the local schemeID, the member number
     * and the current time. Any write exception returns false.
     */
    private boolean addSchemeMembership(String memberNumber) {
        // membership already stored for this scheme
        if (SchemeEnrolmentDb.isEnrolled(scheme.globalSchemeID)) {
            return true;
        }

        try {
            SchemeEnrolmentDb.addSchemeEnrolment(scheme.schemeID, memberNumber, DateUtils2.now());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onSchemeMemberDismiss(DialogInterface dialog) {
        getCardLoaded().postValue(true);
    }

    //endregion

    //region Enrol

    private void enrolCard() {
        // Needs scheme and cardData from the verify check. The serial comes from the decrypted
        // card, not from user input.
        WebServiceManager.enrolCard("enrolCard", (tag, response, status, request, errMsg) -> {
            onEnrolCardCallback(tag, response, status, request, errMsg);
        }, getGlobalSchemeId(), getSerialNumber());
    }

    private void onEnrolCardCallback(String tag, Object response, ResultStatus status, Object request, String errMsg) {
        onEnrolCardResult(response, status, request, errMsg);
    }

    /**
     * Same routing as the verify-member result: login on UNAUTHORISED, failure dialog otherwise.
     * Here the request is included in the report.
     */
    private void onEnrolCardResult(Object response, ResultStatus status, Object request, String errMsg) {
        if (status == ResultStatus.UNAUTHORISED) {
            Navigator.openLogin(getAppMain(), true);
            return;
        }

        boolean success = true;

        if (status == ResultStatus.SUCCESS) {
            try {
                handleEnrolCardResponse((EnrolCardResponse) response, (EnrolCardRequest) request);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }

        if (!success) {
            handleRegistrationFailure("EnrolCard", response, status, request, errMsg);
        }
    }

    /**
     * Three outcomes. A server refusal is reported and ends in a dialog. A stored card posts
     * cardLoaded. A store failure unenrols the serial with CLIENT_APP_ERROR and then shows a
     * dialog.
     */
    private void handleEnrolCardResponse(EnrolCardResponse resp, EnrolCardRequest request) {
        // check the status of the enrol call
        if (!resp.success) {
            String errMsg = "Enrol call failed unexpectedly during onboarding. The account has been created and the scheme membership added, but the card has not be added to the wallet.";
            reportFailure(errMsg, resp, null, request, null, null);

            showDialog("Something Went Wrong", getAppMain().getString(R.string.ob_abort_general_error), di -> onEnrolFailureDismiss(di));
        } else if (saveCardToDatabase(resp.cardReadToken)) {
            cardLoaded.postValue(true);
        } else {
            CardUnenrolDb.unenrolCard(getSerialNumber(), enumCardUnenrolReason.CLIENT_APP_ERROR);

            showDialog("Card Load Error", getAppMain().getString(R.string.ob_abort_general_error), di -> onCardLoadDismiss(di));
        }
    }

    /**
     * Runs the card response through the scheme's metadata mapper to get the expiry date,
     * cancelled date and full name. It then stores the card with both images as PNG bytes, the
     * read token and the signed card JSON. Any exception, including a null image reaching
     * bitmapToPng, logs the serial and returns false. An empty serial is logged when none is
     * known.
     */
    private boolean saveCardToDatabase(String cardReadToken) {
        long cardId;

        try {
            IMetadata metadata = CardMapper.getMetadata(getSchemeId());
            ICardInfo cardInfo = metadata.getCardInfo(metadata.transformCardDataResponse(getCardDataFormatted().cardDataResponse, getMsSchemeId()));
            cardId = CardDb.addCard(getSerialNumber(), getSchemeId(),
                    CardDataParser.parseApplets(getCardDataFormatted().cardDataResponse, 0L),
                    bitmapToPng(getFrontImage()), bitmapToPng(getBackImage()), null,
                    cardInfo.getExpiryDate(), cardInfo.getCancelledDate(), cardReadToken, cardInfo.getFullName(),
                    getCardDataFormatted().cardDataJSON, getCardDataFormatted().cardDataJSONSignature,
                    getCardDataFormatted().cardDataSyncDateTime);
        } catch (Exception e) {
            String serial = getCardDataFormatted() != null && getCardDataFormatted().cardDataResponse != null
                    && getCardDataFormatted().cardDataResponse.serialNumber != null
                    ? getCardDataFormatted().cardDataResponse.serialNumber : "";
            getAppMain().logError(String.format("Exception thrown while trying to save card serial [%s] to the database. See inner exception.", serial), e);
            return false;
        }

        // An id of zero or below is treated as not saved, even though no exception was thrown.
        if (cardId <= 0L) {
            String serial = getCardDataFormatted() != null && getCardDataFormatted().cardDataResponse != null
                    && getCardDataFormatted().cardDataResponse.serialNumber != null
                    ? getCardDataFormatted().cardDataResponse.serialNumber : "";
            getAppMain().logError(String.format("Invalid id returned by the db when saving card serial [%s}. Card may not have been committed to the db. No other info available.", serial), null);
            return false;
        }

        return true;
    }

    private void onEnrolFailureDismiss(DialogInterface dialog) {
        getCardLoaded().postValue(true);
    }

    private void onCardLoadDismiss(DialogInterface dialog) {
        getCardLoaded().postValue(true);
    }

    /**
     * These scheme getters need scheme, which handleVerifyCheckResponse sets before any enrol step
     * runs.
     */
    private String getGlobalSchemeId() {
        return scheme.globalSchemeID;
    }

    private String getMsSchemeId() {
        return scheme.msSchemeID;
    }

    private int getSchemeId() {
        return scheme.schemeID;
    }

    /**
     * Needs checkResponse. An empty value means the server found no active cards.
     */
    private String getResponseCardData() {
        return checkResponse.cardData;
    }

    //endregion

    //region App Config

    private void onAppConfigCallback(String tag, Object resp, ResultStatus status, Object req, String errMsg) {
        onAppConfigResponse(resp, status, req, errMsg);
    }

    /**
     * On success the config is saved first. Then the account's scheme list is searched for the
     * scheme from the check, to tell a new membership from one already present.
     */
    private void onAppConfigResponse(Object resp, ResultStatus status, Object request, String errMsg) {
        if (status == ResultStatus.UNAUTHORISED) {
            Navigator.openLogin(getAppMain(), true);
            return;
        }

        if (status == ResultStatus.SUCCESS) {
            boolean isExisting = false;

            // Any exception from saving or searching is swallowed and leaves isExisting false. The
            // flow then continues as if the scheme were new.
            try {
                saveAppConfig((GetAppConfigResponse) resp);
                isExisting = isSchemeInList(((GetAppConfigResponse) resp).schemeInfo);
            } catch (Exception e) {
            }

            // check whether the scheme is already in the account's config
            if (isExisting) {
                String msg = "It was not possible to add your card, please contact your Scheme Administrator, quoting error code SME01";

                showDialog("Scheme Membership Error (SME01)", msg, di -> onSchemeErrorDismiss(di));
            } else if (TextUtils.isEmpty(getRegistrationNumber())) {
                // logged in without checking a registration number: no card to add
                cardLoaded.postValue(true);
            } else {
                verifySchemeMember();
            }
        } else {
            handleRegistrationFailure("GetAppConfig", resp, status, request, errMsg);
        }
    }

    private void onSchemeErrorDismiss(DialogInterface dialog) {
        getCardLoaded().postValue(true);
    }

    /**
     * Compares global scheme ids. A null list counts as not present. this.scheme must already be
     * set.
     */
    private boolean isSchemeInList(List<SchemeInfo> schemeList) {
        if (schemeList == null) return false;

        for (SchemeInfo sch : schemeList) {
            if (sch.globalSchemeID.equals(this.scheme.globalSchemeID)) return true;
        }

        return false;
    }

    /**
     * Applies the environment config, then reconciles stored schemes against the config's scheme
     * list, update time and membership list.
     */
    private void saveAppConfig(GetAppConfigResponse resp) {
        EnvUtils.applyAppConfig(getAppMain(), resp, false);

        SchemeHelper.reconcileSchemeConfig(resp.schemeInfo, resp.updateCheckTimeUTC, resp.schemeMembershipInfo);
    }

    //endregion

    //region Accounts - Login and register to existing

    private void registerExistingAccount(String email, String password) {
        // Sends the login with the push token and device info. The mobile fields are whatever
        // registerAccount last stored, and are still null if it was never called.
        String deviceToken = AppPreferences.getGcmDeviceToken(getAppMain());

        // login
        String appVersion = "";
        String deviceInfo = DeviceInfo.get();

        RegisterAppExistingAccountRequest req = new RegisterAppExistingAccountRequest(
                email, password,
                deviceToken,
                appVersion,
                deviceInfo,
                this.mobileCountryCode,
                this.mobileNumber);

        WebServiceManager.registerAppExistingAccount(getAppMain(), "RegisterAppUsingLogin", (tag, resp, status, request, errMsg) -> {
            onRegisterExistingCallback(tag, resp, status, request, errMsg);
        }, req);
    }

    private void onRegisterExistingCallback(String tag, Object resp, ResultStatus status, Object request, String errMsg) {
        onExistingAccountResult(resp, status, request, errMsg);
    }

    /**
     * OFFLINE stops with a dialog and sends no report. On SUCCESS the handler returns early. A
     * failed cast or other exception falls through, as does any other status, to the report and
     * the generic registration dialog.
     */
    private void onExistingAccountResult(Object resp, ResultStatus status, Object request, String errMsg) {
        if (status == ResultStatus.OFFLINE) {
            showOkDialog("Offline", "Unable to register to your existing account - no network availability. Please retry when online.");
            return;
        }

        if (status == ResultStatus.SUCCESS) {
            try {
                handleExistingAccountResponse((RegisterAppExistingAccountResponse) resp, (RegisterAppExistingAccountRequest) request);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // the request holds the password, so it is not added to the report
        reportFailure("RegisterAppExistingAccount call failed unexpectedly during onboarding.", resp, status, null, errMsg, null);
        showOkDialog("Something Went Wrong", "There was an unexpected problem registering your device.\n\nThis problem has been automatically reported. \n\nPlease retry again later.");
    }

    private void handleExistingAccountResponse(RegisterAppExistingAccountResponse resp, RegisterAppExistingAccountRequest request) {
        // A null appID throws here; onExistingAccountResult catches it and reports the failure.
        if (resp.success && resp.appID.length() > 0) {
            saveExistingAccount(resp, request);
        } else {
            // inform user that login was not successful
            String title = getAppMain().getString(R.string.login_unsuccessful_dlg_title);
            String msg = getAppMain().getString(R.string.login_unsuccessful_dlg_body);
            showOkDialog(title, msg);
        }
    }

    /**
     * Names, mobile and account number come from the server response; only the email comes from
     * the request. The database key is set to the appID in both the success branch and the
     * AuthException branch.
     */
    private void saveExistingAccount(RegisterAppExistingAccountResponse resp, RegisterAppExistingAccountRequest request) {
        // 3. save account

        // 3a. set-up RPLAccount
        RPLAccount account = new RPLAccount();
        account.ApplicationID = resp.appID;
        account.EmailAddress = request.emailAddress;
        account.FirstName = resp.firstName;
        account.Surname = resp.surname;
        account.MobileNumber = resp.mobileNumber;
        account.MobileCountryCode = resp.mobileNumberCountryCode;
        account.AccountNumber = resp.accountNumber;

        Exception exception = null;
        boolean success = false;

        try {
            // An AuthException from addAccountIfNone is taken to mean a row already exists. The
            // user gets a toast and stays on the screen, with no authenticate call.
            success = RplAccountDb.addAccountIfNone(account, null);
        } catch (AuthException ae) {
            // the account row already exists: report it and ask the user to try again
            AppPreferences.databaseKey = resp.appID;

            // warning report - should not affect user
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("application-id", resp.appID);
            RaygunClient.send(new Throwable("WARNING: An attempt was made during onboarding to add an RPLAccount row when one already exists (via login). User was able to proceed. Possible caused by the user pressing the login button twice.", ae), null, extras);

            clearLoading();
            DialogUtils.showToast(getAppMain(), "Login was unsuccessful - please try again", true);
            return;
        } catch (Exception e) {
            exception = e;
        }

        if (success) {
            // set appID for access to database, and continue with authentication
            AppPreferences.databaseKey = resp.appID;

            AppMain.setErrorReportUser();

            // 4. authenticate
            authenticate(request.emailAddress, request.password);
        } else {
            // A false return and a general exception both end here. The report carries the appID
            // and the caught exception, if any.
            reportAccountRowFailure(resp.appID, exception);
        }
    }

    //endregion

    //region Accounts - New

    private void onRegisterNewAccountResult(String tag, Object resp, ResultStatus status, Object request, String errMsg) {
        onNewAccountResult(resp, status, request, errMsg);
    }

    /**
     * Email, password and mobile come from the fields registerAccount set. The other arguments,
     * apart from the device token and device info, are passed as null, 0L or an empty app version.
     */
    private void registerNewAccount() {
        String deviceInfo = DeviceInfo.get();
        String deviceToken = AppPreferences.getGcmDeviceToken(getAppMain());
        String appVersion = "";

        RegisterAppNewAccountRequest request = new RegisterAppNewAccountRequest(
                emailAddress, password,
                null, null,
                this.mobileCountryCode,
                this.mobileNumber,
                0L, null,
                deviceToken,
                appVersion,
                deviceInfo);

        WebServiceManager.registerAppNewAccount(getAppMain(), "registerNew", (tag, resp, status, req, errMsg) -> {
            onRegisterNewAccountResult(tag, resp, status, req, errMsg);
        }, request);
    }

    /**
     * OFFLINE stops with a dialog and sends no report. A success that throws during handling falls
     * through to the same report and dialog as any other status.
     */
    private void onNewAccountResult(Object resp, ResultStatus status, Object request, String errMsg) {
        if (status == ResultStatus.OFFLINE) {
            showOkDialog("Offline", "Unable to register your account - no network availability. Please retry when online.");
            return;
        }

        if (status == ResultStatus.SUCCESS) {
            try {
                handleNewAccountResponse((RegisterAppNewAccountResponse) resp, (RegisterAppNewAccountRequest) request);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // the request holds the password, so it is not added to the report
        reportFailure("RegisterAppNewAccount call failed unexpectedly during onboarding.", resp, status, null, errMsg, null);
        showOkDialog("Something Went Wrong", "There was an unexpected problem registering your account.\n\nThis problem has been automatically reported. \n\nPlease retry again later.");
    }

    private void handleNewAccountResponse(RegisterAppNewAccountResponse resp, RegisterAppNewAccountRequest request) {
        // A null appID throws here and is reported by onNewAccountResult. Mobile values are taken
        // from the request on this path, not from the response.
        if (resp.success && resp.appID.length() != 0) {

            // save account
            RPLAccount account = new RPLAccount();
            account.ApplicationID = resp.appID;
            account.AccountNumber = resp.accountNumber;
            account.EmailAddress = request.emailAddress;
            account.MobileNumber = request.mobileNumber;
            account.MobileCountryCode = request.mobileNumberCountryCode;

            boolean success = false;
            Exception exception = null;

            // Here an existing row ends in the generic error dialog with no authenticate call,
            // while the login path shows a toast instead.
            try {
                success = RplAccountDb.addAccountIfNone(account, null);
            } catch (AuthException ae) {
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("application-id", resp.appID);

                // warning report - should not affect user
                RaygunClient.send(new Throwable("WARNING: An attempt was made during onboarding to add an RPLAccount row when one already exists (new account). User was able to proceed. Possible caused by the user pressing the login button twice.", ae), null, extras);
                // Returns without authenticating. The error dialog clears the loading message.
                showGenericError();
                return;
            } catch (Exception e) {
                exception = e;
            }

            // The database key is set only after the row is stored, and before authenticate needs
            // it.
            if (!success) {
                // report error
                reportAccountRowFailure(resp.appID, exception);
                return;
            }

            // set appID for access to database
            AppPreferences.databaseKey = resp.appID;

            AppMain.setErrorReportUser();

            // 4. authenticate
            authenticate(request.emailAddress, request.password);

        } else {
            // If an Account already exists against the email address, the user is offered to login instead.
            if (resp.isEmailAlreadyInUse) {
                // login_dialog lets the host offer a login with this email instead of creating an
                // account.
                showDialogType(
                        "Email Already Used",
                        "A Vircarda Account is already registered against this email address.\n\n" +
                                "If this is your account, please select login to continue.\n\n" +
                                "Alternatively, to create a new Vircarda Account, select cancel, and enter a new email address and select Create Account.",
                        DialogType.login_dialog);
                return;
            }

            // Display error message from server to user
            String msg = resp.failureReason;
            // A non-empty server reason is shown as is. A null or empty reason falls back to the
            // generic text.
            if (msg != null && msg.length() > 0) {
                showOkDialog("Registration Failed", resp.failureReason);
            } else {
                showOkDialog("Something Went Wrong", "There was an unexpected problem registering your account.\n\nThis problem has been automatically reported. \n\nPlease retry again later.");
            }
        }
    }

    //endregion

    //region Authentication

    private void authenticate(String email, String password) {
        // Both account paths converge here after the account row is stored.
        setLoadingMessage("Authenticating...");

        WebServiceManager.authenticateUser("authenticateUser", (tag, resp, status, request, errMsg) -> {
            onAuthenticateResult(tag, resp, status, request, errMsg);
        }, email, password);
    }

    private void onAuthenticateResult(String tag, Object resp, ResultStatus status, Object request, String errMsg) {
        onLoginTokenReceived(status, resp);
    }

    /**
     * Only a SUCCESS status with a GetTokenResponse stores tokens, marks the app authorised and
     * requests the app config; the instanceof test also rejects null. Anything else shows a dialog
     * whose dismissal opens the login screen.
     */
    private void onLoginTokenReceived(ResultStatus status, Object resp) {
        boolean error = true;

        if ((status == ResultStatus.SUCCESS) && (resp != null) && (resp instanceof GetTokenResponse)) {
            GetTokenResponse response = (GetTokenResponse) resp;

            // 5. save new auth token
            error = false;

            AuthTokenManager.storeTokens(response);

            // authorise the app
            AppPreferences.setAuthorised(true);

            // 6. get app config
            WebServiceManager.getAppConfig("getAppConfig", (tag, configResp, configStatus, request, errMsg) -> {
                onAppConfigCallback(tag, configResp, configStatus, request, errMsg);
            });
        }

        if (error) {
            // authentication failed, so the user must login manually.

            String title = "Something Went Wrong";
            String msg = "A problem has occurred on our server.\n\n" +
                    "Your account has been registered.\n\n" +
                    "Please restart the app and login in using the email and password you used to register the account.";

            showDialog(title, msg, dialog -> onUnauthorisedDismiss(dialog));
        }
    }

    private void onUnauthorisedDismiss(DialogInterface dialog) {
        Navigator.openLogin(getAppMain(), true);
    }

    //endregion

    //region Render Card

    private void onRenderResourcesDownloaded(boolean downloaded) {
        setLoadingMessage("Drawing card...");
        buildCardData();
    }

    /**
     * Decrypts the check response's card data. It uses the scheme's card encryption key, the
     * signature, the sync time and the IV key from the original request. Only ServerException is
     * caught, and it ends in the generic error.
     */
    private void buildCardData() {
        boolean error = true;

        // 2. Build MemberCardDateFormatted
        try {
            cardData = CardUtils.decryptMemberCard(getResponseCardData(),
                    checkResponse.cardDataSignature,
                    checkResponse.schemeInfoLite.cardDataEncryptionKey,
                    checkRequest.iVKey,
                    checkResponse.cardDataSyncDateTime);

            error = false;
        } catch (ServerException e) {
        }

        if (error) {
            // show error
            showGenericError();
        } else {
            // draw card
            renderCard(cardData);
        }
    }

    @SuppressLint("CheckResult")
    private void renderCard(MemberCardDataFormatted cardData) {
        // Rendering runs on the io scheduler. The images, or any error, come back on the main
        // thread.
        Single.fromCallable(() -> renderCardImages(cardData))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onCardRendered(result), throwable -> onRenderError(throwable));
    }

    private Bitmap[] renderCardImages(MemberCardDataFormatted data) throws Exception {
        return CardUtils.renderFromResponse(getAppMain(), scheme.schemeID, data.cardDataResponse);
    }

    private void onRenderError(Throwable e) {
        showGenericError();
    }

    /**
     * A null array, or fewer than two bitmaps, counts as a render failure. That lets
     * applyCardImages index 0 and 1 without checks.
     */
    private void onCardRendered(Bitmap[] result) {
        if (result == null || result.length < 2) {
            showGenericError();
        } else {
            applyCardImages(result);
        }
    }

    /**
     * Loading is cleared first. The array is changed in place, kept as cardImages, and only then
     * is cardImagesReady posted, so observers find both images set.
     */
    private void applyCardImages(Bitmap[] result) {
        clearLoading();
        result[0] = CardUtils.applyRoundedCorners(result[0], Color.BLACK, Color.WHITE);
        result[1] = CardUtils.applyRoundedCorners(result[1], Color.BLACK, Color.WHITE);

        this.cardImages = result;

        cardImagesReady.postValue(true);
    }

    //endregion

    //region Failure Reporting

    private void handleRegistrationFailure(
            String processMethod,
            Object resp,
            ResultStatus status,
            Object request,
            String errMsg) {
        // Builds the message for failures after the account exists. With status OFFLINE the text
        // says the device went offline and no report is sent. Any other status, including null, is
        // reported with the process name.
        String errMsgOut = "but something went wrong when adding your new card.\n\nThis problem has been automatically reported.";
        if (status == ResultStatus.OFFLINE) {
            errMsgOut = "but it was not possible to add your card because the device went offline.";
        }

        String msg = "Your Vircarda account has been created successfully, " + errMsgOut + "\n\n" +
                "You can retry adding your card via the app dashboard using the same registration number and PIN.";

        if (status != ResultStatus.OFFLINE) {
            reportFailure(processMethod + " call failed after registration. Onboarding process was terminated and scheme membership was not added to this account.",
                    resp, status, request, errMsg, null);
        }

        // inform user that they may try again
        clearLoading();
        // Posted directly rather than through showDialog. Dismissal posts cardLoaded.
        getDialog().postValue(new DialogConfig("Something Went Wrong", msg, dialog -> onRetryDismiss(dialog)));
    }

    private void onRetryDismiss(DialogInterface dialog) {
        getCardLoaded().postValue(true);
    }

    /**
     * A null status or an empty errMsg adds no key to extras. Callers on the account and verify
     * member calls pass a null request so the password or PIN never reaches the report.
     */
    private void reportFailure(String msg, Object resp, ResultStatus status, Object request, String errMsg, Map<String, String> extras) {
        // A map passed in by the caller is filled in place; a null one is replaced with a new map.
        if (extras == null) extras = new HashMap<String, String>();

        if (status != null) {
            extras.put("response-code", status.toString());
        }

        if (!TextUtils.isEmpty(errMsg)) {
            extras.put("response-err-msg", errMsg);
        }

        if (request != null) {
            // Request and response are serialised with Gson and cut to maxPayloadLength characters
            // each.
            String json = new Gson().toJson(request);
            if (json != null) {
                extras.put("request", json.length() > maxPayloadLength ? json.substring(0, maxPayloadLength) : json);
            }
        }

        if (resp != null) {
            String json = new Gson().toJson(resp);
            if (json != null) {
                extras.put("response", json.length() > maxPayloadLength ? json.substring(0, maxPayloadLength) : json);
            }
        }

        try {
            // Send failures are only printed, so reporting never interrupts the flow.
            RaygunClient.send(new Throwable(msg), getReportTags(), extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by both account paths. It sends the appID with the cause and always ends in the
     * internal error dialog.
     */
    private void reportAccountRowFailure(String applicationId, Exception e) {
        String msg = "Failed to add an RPL Account row to the database following a new registration to an existing account.";
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("application-id", applicationId);
        RaygunClient.send(new Throwable(msg, e), getReportTags(), extras);

        showOkDialog("Internal Error", "Unable to complete a new registration due to a database error. Your issue has been reported.\n\nPlease restart the app and try again.");
    }

    /**
     * Every report sent through reportFailure and reportAccountRowFailure carries the single
     * Onboarding tag.
     */
    private List getReportTags() {
        List tags = new ArrayList();
        tags.add("Onboarding");
        return tags;
    }

    //endregion

    //region Miscellaneous

    private byte[] bitmapToPng(Bitmap bmp){
        // PNG is lossless, so the quality value 90 does not change the output. A null bitmap
        // throws here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.PNG, 90, baos);
        return baos.toByteArray();
    }

    /**
     * If several messages are posted before the main thread runs, observers see only the last one.
     */
    private void setLoadingMessage(String msg) {
        loadingMessage.postValue(msg);
    }

    private void clearLoading() {
        setLoadingMessage(null);
    }

    private void showGenericError() {
        clearLoading();
        String msg = "An unexpected error has occurred. Please try again later.";
        showDialogType("Something Went Wrong", msg, DialogType.ok_dialog);
    }

    private void showDialogType(String title, String body, final DialogType type) {
        clearLoading();
        dialog.postValue(new DialogConfig(title, body, type));
    }

    /**
     * The extra true argument is the only difference from showSchemeVerificationFailed.
     */
    private void showRegistrationAlreadyUsed(String title, String body, String[] supportNumber) {
        clearLoading();
        dialog.postValue(new DialogConfig(title, body, DialogType.scheme_verification_failed, supportNumber, true));
    }

    private void showSchemeVerificationFailed(String title, String body, String[] supportNumber) {
        clearLoading();
        dialog.postValue(new DialogConfig(title, body, DialogType.scheme_verification_failed, supportNumber));
    }

    private void showDialog(String title, String body, DialogInterface.OnDismissListener dismissListener) {
        clearLoading();
        dialog.postValue(new DialogConfig(title, body, dismissListener));
    }

    private void showOkDialog(String title, String body) {
        clearLoading();
        dialog.postValue(new DialogConfig(title, body, DialogType.ok_dialog));
    }

    private boolean validateRegistrationInput(String email, String password, String mobile) {
        boolean emailSuccess = Pattern.matches("^[\\S]+@([\\w-]+\\.)+[\\w]+$", email);

        emailInvalid.postValue(!emailSuccess);

        // Password needs 8 to 100 non-space characters with at least one digit, one lowercase and
        // one uppercase letter. "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase
        // letter, and "Abc 1defg" fails for the space.
        boolean passwordSuccess = Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,100}$", password);

        passwordInvalid.postValue(!passwordSuccess);

        boolean mobileSuccess = true;
        // An empty mobile is accepted. Otherwise it must be 8 to 14 digits only, with no '+',
        // spaces or dashes.
        if (!TextUtils.isEmpty(mobile)) {
            // Worked example: "07700900123" has 11 digits and passes. "1234567" has only 7 digits
            // and fails. "+447700900123" fails because of the plus sign.
            mobileSuccess = Pattern.matches("^\\d{8,14}$", mobile);
        }

        mobileInvalid.postValue(!mobileSuccess);

        // All three flags are posted before this result, so the host can mark every bad field at
        // once.
        return emailSuccess && passwordSuccess && mobileSuccess;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Every method here uses the application singleton rather than the Application passed to the
     * constructor.
     */
    private AppMain getAppMain() {
        return AppMain.getInstance();
    }

    //endregion
}
