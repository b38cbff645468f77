package rpl.vircarda;

import android.app.Activity;
import android.rpl.skillswallet.activities.dialog.DialogConfig;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.view.View;
import android.widget.TextView;

import static org.junit.Assert.assertNull;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/** A registered device with a card on it, reached the way onboarding gets there (OnboardingViewModel). */
final class Wallet {
    private Wallet() {
    }

    /** Registers a new account with a seeded registration number and PIN; the member's first card is loaded. */
    static void onboard(String registrationNumber, String pin, String email) {
        AppMain app = AppMain.getInstance();
        // A device starts the manifest's providers at launch; Robolectric does not (Picasso.get() needs its own).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // the host's part: the region list the prefix is looked up in (AppMain asks for it in the background)
        AppMain.regionList = WebServiceManager.getRegionInfo(app).regionList;
        OnboardingViewModel vm = new OnboardingViewModel(app);
        vm.verifyRegistration(registrationNumber, pin);
        TestEnv.waitFor("the card preview", () -> vm.getCardImagesReady().getValue() != null || vm.getDialog().getValue() != null);
        noDialog(vm);
        vm.registerAccount(email, "Passw0rd1", "", "");
        TestEnv.waitFor("the card to load", () -> vm.getCardLoaded().getValue() != null || vm.getDialog().getValue() != null);
        noDialog(vm);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void noDialog(OnboardingViewModel vm) {
        DialogConfig d = vm.getDialog().getValue();
        assertNull(d == null ? null : d.getTitle() + ": " + d.getMessage(), d);
    }
}
