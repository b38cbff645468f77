/*
 * Login screen of the onboarding flow that collects email and password and passes the trimmed
 * values to the activity-scoped OnboardingViewModel. onCreateView binds the views and attaches
 * listeners. onActivityCreated then obtains the view model and prefills the saved email, so every
 * view-model call comes after that point. One TextWatcher serves both fields, so any edit in
 * either one re-evaluates the clear buttons and the login button together. A collapsible password
 * help panel is toggled locally, with an arrow icon that tracks whether it is open.
 */
package android.rpl.skillswallet.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.rpl.skillswallet.global.InputFocusHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import rpl.vircarda.R;

public class LoginFragment extends Fragment {

    private OnboardingViewModel viewModel;

    private TextView emailField;
    private TextView passwordField;
    ImageView emailClearButton;
    ImageView passwordClearButton;
    Button loginButton;
    private TextView forgottenPasswordLink;
    private TextView forgottenPasswordFaqLink;
    private TextView helpToggle;
    private LinearLayout passwordHelpContainer;

    /**
     * onTextChanged runs after the new text is already in place, so the length() calls in
     * updateLoginButton see the updated value.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence chars, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence chars, int i, int i1, int i2) {
            // react to text changes
            updateLoginButton();
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };

    // lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_login, container, false);
        getActivity().setTitle("LOGIN");
        // bind primary views
        bindViews(view);

        // setup listeners
        setupListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(OnboardingViewModel.class);

        // if the user provided login details earlier, autofill
        loadSavedEmail();
    }

    // end lifecycle

//// Handlers and Helpers

    private void updateLoginButton() {
        // Each clear button is visible only while its field has text. GONE, rather than INVISIBLE,
        // lets the layout reclaim the space.
        emailClearButton.setVisibility(emailField.length() > 0 ? View.VISIBLE : View.GONE);
        passwordClearButton.setVisibility(passwordField.length() > 0 ? View.VISIBLE : View.GONE);

        // Starts true and is ANDed with each requirement, so one empty field disables login; e.g.
        // email "a@b" with an empty password gives false.
        boolean enabled = true;

        // requires both email and password
        enabled = enabled && emailField.length() > 0;
        enabled = enabled && passwordField.length() > 0;

        loginButton.setEnabled(enabled);

    }

    /**
     * Must run before setupListeners, which dereferences every field assigned here.
     */
    private void bindViews(View view){
        // bind views
        passwordField = view.findViewById(R.id.txtLoginPassword);
        emailField = view.findViewById(R.id.txtLoginEmail);
        emailClearButton = view.findViewById(R.id.txtLoginEmail_clearBtn);
        passwordClearButton = view.findViewById(R.id.txtLoginPassword_clearBtn);
        loginButton = view.findViewById(R.id.btnLoginUsingExistingAccount);
        forgottenPasswordLink = view.findViewById(R.id.login_forgotten_pwd_link);
        forgottenPasswordFaqLink = view.findViewById(R.id.login_forgotten_pwd_faq);
        passwordHelpContainer = view.findViewById(R.id.obPasswordHelpTextContainer);
        helpToggle = view.findViewById(R.id.login_password_help_toggle);
    }

    private void onEmailClearClick(View view){
        emailField.setText("");
    }
    private void onPasswordClearClick(View view){
        passwordField.setText("");
    }
    private void onLoginClick(View view){
        viewModel.startCheck(emailField.getText().toString().trim(), passwordField.getText().toString().trim());
    }

    private void onForgottenPasswordClick(View view){
        viewModel.signalForgottenPasswordRequested();
    }

    private void onForgottenPasswordFaqClick(View view){
        viewModel.signalFaqRequested();
    }

    private void onHelpToggleClick(View v){
        // Switches the panel between GONE and VISIBLE. The icon below is picked from the new
        // visibility, so a hidden panel shows the drop-down arrow and an open one shows the
        // drop-up arrow.
        passwordHelpContainer.setVisibility( passwordHelpContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        // The three zeros leave the top, right and bottom drawable slots empty; only the left slot
        // gets the arrow.
        helpToggle.setCompoundDrawablesWithIntrinsicBounds(
                passwordHelpContainer.getVisibility() == View.GONE
                        ? R.drawable.ic_arrow_drop_down_blue_24dp
                        : R.drawable.ic_arrow_drop_up_black_24dp,
                0, 0,0
                );
    }
    private void loadSavedEmail(){
        // Runs from onActivityCreated once viewModel is set. setText fires the watcher, so the clear button and
        // login button reflect the prefilled email.
        emailField.setText(viewModel.getContactEmail());
    }
    private void setupListeners(){
        emailClearButton.setOnClickListener(view -> onEmailClearClick(view));
        passwordClearButton.setOnClickListener(view -> onPasswordClearClick(view));
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnFocusChangeListener(InputFocusHelper.createMaskingFocusListener());
        loginButton.setOnClickListener(view -> onLoginClick(view));
        forgottenPasswordLink.setOnClickListener(view -> onForgottenPasswordClick(view));
        forgottenPasswordFaqLink.setOnClickListener(view -> onForgottenPasswordFaqClick(view));
        // Both links get the underline flag ORed into their existing flags so they read as links.
        forgottenPasswordLink.setPaintFlags(forgottenPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgottenPasswordFaqLink.setPaintFlags(forgottenPasswordFaqLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpToggle.setOnClickListener(view -> onHelpToggleClick(view));

    }
}
