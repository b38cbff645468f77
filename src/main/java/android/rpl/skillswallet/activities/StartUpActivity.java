/*
 * Splash screen that decides where the app goes on launch. onCreate lays out a full-screen view
 * and, if AppMain reports a database failure, shows a dialog that closes the activity; onStart
 * then returns early. Otherwise onStart, on an IO thread, starts an app config request when the
 * device is registered, and back on the main thread schedules navigateToNextScreen after
 * splashDelayMs. The config response follows its own path: an unauthorised result clears the
 * authorised flag, and a success is parsed and saved on an IO thread, with any exception sent to
 * RaygunClient. onStop cancels the pending navigation.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.IdGenerator;
import app.cards.util.SchemeHelper;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.webservices.GetAppConfigResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.raygun.raygun4android.RaygunClient;
import io.reactivex.Single;

import rpl.vircarda.R;

import timber.log.Timber;

public class StartUpActivity extends AppCompatActivity {

    /**
     * One second, counted from when the config check chain finishes rather than from onCreate.
     */
    private final int splashDelayMs = 1000;
    // Created with the activity, so it posts to the main thread's Looper.
    private final Handler splashHandler = new Handler();
    private String logTag = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.tag(logTag).d("onCreate...");

        // Lay the content out behind the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_start_up);

        Timber.tag(logTag).d("onCreate done");

        // Display the database error to the user and close the activity once it is dismissed:
        if (AppMain.dbInitFailed) {
            DialogUtils.showDismissDialog(
                    this,
                    "Database Error",
                    "The app was unable to start due to a database error." + "\n\n"
                            + "If the problem persists, you will need to uninstall the app and re-install again from the Play Store.",
                    dialog -> finish());
        }
    }

    private void onAppConfigProcessed(Boolean result) { }

    // request app config from network, if needed
    private Boolean fetchAppConfigIfNeeded() {
        // The request runs on its own IO subscription, so navigation does not wait for the config
        // to arrive. Unregistered devices skip the request entirely.
        if (IdGenerator.isDeviceRegistered()) {
            Single.fromCallable(this::requestAppConfig).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        }
        // Always true; the value only carries the chain on to navigateAfterDelay, which ignores
        // it.
        return true;
    }

    // navigate to the next screen after a delay time
    private void navigateAfterDelay(Boolean result) {
        // Posting to splashHandler, rather than delaying inside the Rx chain, is what lets onStop
        // cancel the navigation with removeCallbacksAndMessages.
        splashHandler.postDelayed(this::navigateToNextScreen, splashDelayMs);
    }

    @Override
    protected void onStop() {
        // The pending navigation is dropped; onStart posts it again when the screen returns.
        splashHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    // request app config via web service
    private Boolean requestAppConfig() {
        Log.d("SVRMSG", "Calling getAppConfig...");

        WebServiceManager.getAppConfig("getAppConfig",
                (methodName, apiResponse, resultCode, request, errorMessage) ->
                        onAppConfigResult(methodName, apiResponse, resultCode, request, errorMessage));

        return true;
    }

    // callback from web service call
    private void onAppConfigResult(String methodName, Object apiResponse, ResultStatus resultCode, Object request, String errorMessage) {
        handleAppConfigResponse(apiResponse, resultCode, request, errorMessage);
    }

    private Boolean parseAppConfig(Object apiResponse) throws Exception {
        // A response of any other type than GetAppConfigResponse throws ClassCastException here,
        // which the Rx chain routes to logAppConfigError.
        return this.saveAppConfig((GetAppConfigResponse) apiResponse);
    }

    @SuppressLint("CheckResult")
    private void handleAppConfigResponse(Object apiResponse, ResultStatus resultCode, Object request, String errorMessage) {
        // Only UNAUTHORISED changes stored state; any other non-success status returns below
        // without parsing and leaves preferences as they were.
        if (resultCode == ResultStatus.UNAUTHORISED) {
            AppPreferences.setAuthorised(false);
            return;
        }
        if (resultCode != ResultStatus.SUCCESS) {
            return;
        }
        Single.fromCallable(() -> this.parseAppConfig(apiResponse)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(this::onAppConfigProcessed, this::logAppConfigError);
    }

    private Boolean saveAppConfig(GetAppConfigResponse apiResponse) {
        EnvUtils.applyAppConfig(this, apiResponse, true);
        // Runs after applyAppConfig. The method returns true whenever neither call throws.
        SchemeHelper.reconcileSchemeConfig(apiResponse.schemeInfo, apiResponse.updateCheckTimeUTC, apiResponse.schemeMembershipInfo);

        return true;
    }

    private void logAppConfigError(Throwable t) {
        // Wrapping keeps the original exception as the cause while adding startup context to the
        // report.
        RaygunClient.send(new Throwable("Unexpected exception when processing getAppConfig request during app startup.", t));
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onStart() {
        super.onStart();
        Timber.tag(logTag).d("StartupActivity onStart...");

        // After a database failure the dialog from onCreate is the only way forward, so neither
        // the config fetch nor navigation is scheduled.
        if (AppMain.dbInitFailed) return;

        // Fetch the app config if needed, then move on to the next screen.
        Single
                .fromCallable(this::fetchAppConfigIfNeeded)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::navigateAfterDelay);

        Timber.tag(logTag).d("onStart done.");
    }

    private void navigateToNextScreen() {
        // Refuse to run when the installed app is debuggable
        try {
            // Reads the flags of the package named here. If that package is not installed,
            // NameNotFoundException is caught below and startup continues as if it were not
            // debuggable.
            ApplicationInfo app = getPackageManager().getApplicationInfo("rpl.vircarda", 0);
            // FLAG_DEBUGGABLE is a single bit in flags, so masking and comparing with zero tests
            // just that bit.
            if ((app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DialogUtils.showDismissDialog(
                        this,
                        "Security Check",
                        "This version of the app has detected a compromise in its usage and cannot be used in this mode.",
                        dialogInterface -> {
                            onSecurityDialogDismissed(dialogInterface);
                        });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Move on to the dashboard, login or onboarding screen
        Intent startupIntent = new Intent(this, IdGenerator.isDeviceRegistered() ? (AppPreferences.isUserAuthorised() ? DashboardActivity.class : LoginActivity.class) : OnBoardingActivity.class);
        startActivity(startupIntent);

        // finish removes the splash screen from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    private void onSecurityDialogDismissed(DialogInterface v) {
        finish();
    }
}
