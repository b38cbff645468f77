package rpl.vircarda;

import static org.junit.Assert.assertEquals;

import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.WebServiceManager;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.storage.facade.CardUpdater;

/** A logged-in device holding the member's first card, made by the app's own onboarding steps (OnboardingViewModel). */
final class Wallet {
    private Wallet() {
    }

    static void onboard(String registrationNumber, String pin) {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        // A device starts the manifest's providers at launch; Robolectric does not (Picasso.get() needs its own).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Onboarding reads AppMain.regionList, which nothing in the app fills yet: fill it from the server.
        AppMain.regionList = WebServiceManager.getRegionInfo(app).regionList;
        OnboardingViewModel vm = new OnboardingViewModel(app);
        vm.verifyRegistration(registrationNumber, pin);
        TestEnv.waitFor("the card to be drawn", () -> failed(vm) || vm.getCardImagesReady().getValue() != null);
        vm.registerAccount(registrationNumber.toLowerCase() + "@example.com", "Passw0rd-" + pin, "44", "7700900123");
        TestEnv.waitFor("the card to be loaded", () -> failed(vm) || vm.getCardLoaded().getValue() != null);
        assertEquals(1, CardUpdater.CardDb.getCardCount());
    }

    private static boolean failed(OnboardingViewModel vm) {
        if (vm.getDialog().getValue() == null) return false;
        throw new AssertionError("Onboarding showed " + vm.getDialog().getValue().getTitle() + ": " + vm.getDialog().getValue().getMessage());
    }
}
