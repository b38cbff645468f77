/*
 * Keeps the local scheme and enrolment tables in line with the server's app config.
 * refreshSchemesFromServer sends the config request, and on SUCCESS the response is processed on
 * an RxJava io thread. There, reconcileSchemeConfig adds or updates each scheme sent and marks
 * memberships ACTIVE or REVOKED, and then deleteRevokedSchemes removes revoked schemes that have
 * no cards. The order matters, because deletion only sees the REVOKED states set just before it.
 * The remaining static helpers parse and format scheme data for other callers.
 */
package app.cards.util;

import app.error.ConfigException;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.global.SchemeState;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeBranding;
import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.models.SchemeMembershipInfo;
import android.rpl.skillswallet.webservices.GetAppConfigResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.text.TextUtils;

import com.raygun.raygun4android.RaygunClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class SchemeHelper {

    public static String logTag = "SchemeHelpers";

    public static Scheme addOrUpdateScheme(SchemeInfo updatedScheme)
            throws ConfigException {
        // Passing false means the enrolment row is always added or updated as well.
        return saveScheme(updatedScheme, false);
    }


    public static Scheme saveScheme(SchemeInfo scheme, boolean isEnrolmentUnchange) throws ConfigException {

        // The global id decides between insert and update, so a repeated SchemeInfo updates the
        // same row instead of adding a second one.
        Scheme existingScheme = CardUpdater.SchemeDb.getSchemeByGlobalId(scheme.globalSchemeID);
        long schemeId;

        if (existingScheme == null) {
            Timber.tag(logTag).d("Adding global scheme id [%s]", scheme.globalSchemeID);
            schemeId = CardUpdater.SchemeDb.addScheme(scheme);
        } else {
            schemeId = existingScheme.schemeID;
            Timber.tag(logTag).d("Updating global scheme id [%s]", scheme.globalSchemeID);
            CardUpdater.SchemeDb.updateSchemeInfo(schemeId, scheme);
        }

        // the enrolment is only written when it is not flagged as unchanged
        if (!isEnrolmentUnchange) {
            // The argument order differs between the two calls: updateSchemeEnrolment takes the
            // date before the member number, and addSchemeEnrolment takes it after.
            if (CardUpdater.SchemeEnrolmentDb.isEnrolled(scheme.globalSchemeID)) {
                CardUpdater.SchemeEnrolmentDb.updateSchemeEnrolment(schemeId,
                        DateUtils2.parseDate(scheme.joinDate),
                        scheme.schemeMemberNumber);
            } else {
                CardUpdater.SchemeEnrolmentDb.addSchemeEnrolment(schemeId, scheme.schemeMemberNumber,
                        DateUtils2.parseDate(scheme.joinDate));
            }
        }

        // The row is read back after the writes, so the caller gets the stored state rather than
        // its own input.
        return CardUpdater.SchemeDb.getSchemeById(schemeId);
    }

    /**
     * Every revoked scheme without cards is deleted. A failed delete is
     * reported and the loop moves on.
     */
    public static void deleteRevokedSchemes() {

        Timber.tag(logTag).d("Delete revoked schemes check called...");

        List<Scheme> schemes = CardUpdater.SchemeDb.getRevokedSchemes();

        for (Scheme scheme : schemes) {

            // A revoked scheme that still has cards is kept and is checked again on the next call.
            if (CardUpdater.CardDb.getCardsForScheme(scheme.schemeID).size() > 0) {
                Timber.tag(logTag).d("Unable to delete revoked scheme [%s] because cards still exist in the db.",
                        scheme.globalSchemeID);
                continue;
            }

            try {
                CardUpdater.SchemeDb.deleteScheme(scheme);
                Timber.tag(logTag).d("Revoked scheme [%s] has been deleted.", scheme.globalSchemeID);
            } catch (Exception ex) {
                RaygunClient.send(new Throwable("Failed to delete a revoked scheme from the local db.", ex));
                ex.printStackTrace();
            }
        }
    }

    /**
     * Extract the base id (the part before the first '-') from a global scheme id
     *
     * @param storedGlobalSchemeId global scheme id
     * @return scheme base ID
     */
    public static String getSchemeBaseId(String storedGlobalSchemeId) {
        // Everything before the first '-' is returned: "ABC-12-3" gives "ABC", an id without '-'
        // comes back whole, and null throws.
        return storedGlobalSchemeId.split("-")[0];
    }

    public static SchemeBranding createSchemeBranding(Context context, String schemeGlobalId) {
        Scheme scheme = CardUpdater.SchemeDb.getSchemeByGlobalId(schemeGlobalId);

        if (scheme == null)
            return null;

        // A null context selects the branding constructor that takes no context.
        if (context != null) {
            return new SchemeBranding(context, scheme.icon, scheme.schemeURL);
        } else {
            return new SchemeBranding(scheme.icon, scheme.schemeURL);
        }
    }

    public static List<CardRenderItem> parseCardRenderItems(String jsonItems) {
        if (TextUtils.isEmpty(jsonItems))
            return new ArrayList<>();

        Type resultType = new TypeToken<List<CardRenderItem>>() {}.getType();
        // Malformed JSON makes Gson throw rather than return an empty list.
        List<CardRenderItem> items = new Gson().fromJson(jsonItems, resultType);

        return items;
    }

    public static String formatSchemeNumber(final String schemeNumberToFormat) {

        String alphabeticPrefix = "";
        String numericSuffix = "";

        if (schemeNumberToFormat != null) {
            String trimmedUpperAlphaNumericSchemeNumber = schemeNumberToFormat.trim().toUpperCase();

            for (int count = 0; count < trimmedUpperAlphaNumericSchemeNumber.length(); count++) {
                char currentChar = trimmedUpperAlphaNumericSchemeNumber.charAt(count);

                // Letters and digits are collected into separate runs and everything else is
                // dropped, so " ab12-c3 " becomes "ABC-123". Null input gives an empty string,
                // while an empty or digit-free input still gets the '-'.
                if (currentChar >= 'a' && currentChar <= 'z' || currentChar >= 'A' && currentChar <= 'Z')
                    alphabeticPrefix += currentChar;
                else if (currentChar >= '0' && currentChar <= '9')
                    numericSuffix += currentChar;
            }

            alphabeticPrefix += "-";
            alphabeticPrefix += numericSuffix;
        }

        return alphabeticPrefix;
    }

    // Webservice response handling --------------------------------------------------

    @SuppressLint("CheckResult")
    private static void onAppConfigResponse(Object webServiceResponse,
                                            ResultStatus resultStatus,
                                            Object webServiceRequest,
                                            String rawJsonResponse) {

        // Any other result status is ignored, so the local tables stay as they were until the next
        // refresh.
        if (resultStatus == ResultStatus.SUCCESS) {
            Single.fromCallable(() -> processAppConfig((GetAppConfigResponse) webServiceResponse))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    /**
     * The callback object is cast to GetAppConfigResponse here, and the true result exists only
     * because fromCallable needs a value.
     */
    private static Boolean processAppConfig(GetAppConfigResponse webService) {
        SchemeHelper.reconcileSchemeConfig(webService.schemeInfo,
                webService.updateCheckTimeUTC,
                webService.schemeMembershipInfo);

        SchemeHelper.deleteRevokedSchemes();

        return true;
    }

    public static void reconcileSchemeConfig(List<SchemeInfo> serverSchemes, String updateCheckTime,
                                             List<SchemeMembershipInfo> serverMemberships) {
        // The check time is stored before any scheme is written, so it is kept even if some of the
        // saves below fail.
        if (updateCheckTime != null)
            AppPreferences.setStringPref(updateCheckTime, PrefKey.SchemeInfo);

        if (serverSchemes != null) {
            Timber.tag(logTag).d("Scheme config delta list contains [%d] schemes.", serverSchemes.size());

            // Each scheme is saved on its own; a failure is logged and reported, and the loop goes
            // on to the next scheme.
            for (SchemeInfo serverScheme : serverSchemes) {
                try {
                    SchemeHelper.addOrUpdateScheme(serverScheme);
                } catch (Exception e) {
                    Timber.tag(logTag).d("Exception thrown when adding/updating global scheme id [%s]", serverScheme.globalSchemeID);
                    RaygunClient.send(new Throwable("Exception thrown when adding/updating scheme id [" + serverScheme.globalSchemeID + "].", e));
                    e.printStackTrace();
                }
            }
        }

        // Memberships are reconciled even when the scheme list is null.
        reconcileMemberships(serverMemberships);
    }

    private static void reconcileMemberships(List<SchemeMembershipInfo> serverMemberships) {
        if (serverMemberships == null) {
            Timber.tag(logTag).d("reconcile membership list is NULL!");
            RaygunClient.send(new Throwable("Unexpected value. Scheme membership list param (schemeMembershipGlobalSchemeIdsCSV) in getAppConfig response is null. Should be blank (not null) if there are no memberships."));
            // Returning here leaves every scheme state untouched, so nothing is revoked when the
            // list is null.
            return;
        }

        Timber.tag(logTag).d("Server scheme membership list contains [%d] schemes.", serverMemberships.size());

        List<SchemeMembershipInfo> localMembership = CardUpdater.SchemeEnrolmentDb.getSchemeMembershipInfos();

        Timber.tag(logTag).d("[%s] local memberships found.", localMembership.size());

        for (SchemeMembershipInfo serverMembershipInfo : serverMemberships) {
            // remove relies on SchemeMembershipInfo equality, and whatever is left after this loop
            // exists only locally.
            localMembership.remove(serverMembershipInfo);

            try {
                // A failure to mark one scheme ACTIVE is only printed, and the loop goes on.
                CardUpdater.SchemeDb.setSchemeState(serverMembershipInfo.globalSchemeID, SchemeState.ACTIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Timber.tag(logTag).d("[%s] local memberships will be deleted.", localMembership.size());

        // Memberships left in the local list are no longer on the server, so their schemes are marked as revoked.
        try {
            // The try encloses the whole loop, so the first failure stops the remaining schemes
            // from being marked on this pass.
            for (SchemeMembershipInfo membershipToDelete : localMembership) {
                CardUpdater.SchemeDb.setSchemeState(membershipToDelete.globalSchemeID, SchemeState.REVOKED);
                Timber.tag(logTag).d("Scheme [%s] marked as revoked - no longer contained in server scheme list.",
                        membershipToDelete.globalSchemeID);
            }
        } catch (Exception e) {
            RaygunClient.send(new Throwable("Failed to set the scheme state in the db to revoked for a scheme which was missing from the scheme list."));
            e.printStackTrace();
        }
    }

    public static void refreshSchemesFromServer() {
        Timber.tag(logTag).d("GetAppConfig scheme refresh called...");
        // The lambda drops the request name and passes the rest on to onAppConfigResponse.
        WebServiceManager.getAppConfig("getAppConfig",
                (requestName, webServiceResponse, resultStatus, webServiceRequest, rawJsonResponse) ->
                        onAppConfigResponse(webServiceResponse, resultStatus, webServiceRequest, rawJsonResponse));
    }

}
