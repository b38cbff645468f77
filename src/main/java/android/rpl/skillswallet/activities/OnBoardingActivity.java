package android.rpl.skillswallet.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.DialogConfig;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.cards.util.DialogUtils;
import app.cards.util.Navigator;

import rpl.vircarda.R;

/**
 * Hosts the onboarding steps around one shared OnboardingViewModel: welcome, registration number
 * and PIN, the card, then the new account. The view model's signals move between the steps and
 * show its progress and dialogs.
 */
public class OnBoardingActivity extends AppCompatActivity {

    ProgressDialog progressDialog;
    OnboardingViewModel viewModel;

    protected Fragment firstStep() {
        return new WelcomeFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        viewModel = ViewModelProviders.of(this).get(OnboardingViewModel.class);

        viewModel.getLoadingMessage().observe(this, message -> showLoading(message));
        onSignal(viewModel.getDialog(), config -> showDialog(config));
        onSignal(viewModel.getSupportNumberLive(), number -> DialogUtils.createReportIssueFragment(
                getString(R.string.not_my_card_bullet_list), number).show(getSupportFragmentManager(), ""));
        onSignal(viewModel.getVerifyCheckDone(), started -> showStep(new RegistrationPinFragment()));
        onSignal(viewModel.getCardImagesReady(), ready -> showStep(new CardFragment()));
        onSignal(viewModel.getVerifyDone(), verified -> showStep(new RegisterFragment()));
        onSignal(viewModel.getCardLoaded(), loaded -> Navigator.openDashboardTask(this, true));
        // LoginFragment's forgotten-password link and FAQ link
        onSignal(viewModel.getForgottenPasswordRequested(), forgotten -> Navigator.openForgottenPassword(this, true));
        onSignal(viewModel.getFaqRequested(), faq -> Navigator.openUrl(this, "https://www.cardwallet.example/faq"));

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstStep()).commit();
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Runs the action once per value, then clears the value so a re-created screen does not run it
     * again.
     */
    private <T> void onSignal(MutableLiveData<T> signal, Observer<T> action) {
        signal.observe(this, value -> {
            if (value == null) return;
            signal.setValue(null);
            action.onChanged(value);
        });
    }

    private void showStep(Fragment step) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, step).addToBackStack(null).commit();
    }

    /**
     * A null message is the view model's cleared state.
     */
    private void showLoading(String message) {
        if (message == null) {
            progressDialog.dismiss();
            return;
        }
        progressDialog.setTitle("Please wait..");
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void showDialog(DialogConfig config) {
        switch (config.getType()) {
            case toast_message:
                DialogUtils.showToast(this, config.getMessage(), false);
                break;
            case scheme_verification_failed:
                // The options hold the support number. Only the cancelable "already used" dialog asks
                // the user to log in, so it gets the login button.
                String[] options = config.getOptions();
                DialogUtils.createVerificationFailedFragment(config.getTitle(), config.getMessage(),
                        options != null && options.length > 0 ? options[0] : null, config.isCancelable())
                        .show(getSupportFragmentManager(), "");
                break;
            case ok_dialog_with_action:
                DialogUtils.showDismissDialog(this, config.getTitle(), config.getMessage(), config.getOnDismissListener());
                break;
            case login_dialog:
                DialogUtils.showTwoButtonDialog(this, config.getTitle(), config.getMessage(),
                        "Login", (dialog, i) -> Navigator.openLoginWithEmail(this, false, viewModel.getEmailAddress()),
                        "Cancel", (dialog, i) -> dialog.dismiss());
                break;
            default:
                DialogUtils.showMessageDialog(this, config.getTitle(), config.getMessage());
        }
    }
}
