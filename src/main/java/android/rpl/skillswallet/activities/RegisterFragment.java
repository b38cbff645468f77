/*
 * Account-creation step of onboarding: the user enters an email and a password and must tick the
 * terms box before continue is enabled. onCreateView wires the views, the linked terms text and
 * the listeners. onActivityCreated gets the shared view model and subscribes to its email and
 * password validity LiveData, which show or hide the error containers. Continue hands the trimmed
 * values to registerAccount. Validation results come back through those observers, not as a return
 * value.
 */
package android.rpl.skillswallet.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import rpl.vircarda.R;

/**
 * Onboarding step that collects email, password and terms consent. The OnboardingViewModel is
 * obtained through ViewModelProviders.of(getActivity()), as in the other onboarding fragments.
 */
public class RegisterFragment extends Fragment {

    private EditText emailField;
    private EditText passwordField;
    private Button continueButton;
    private CheckBox termsCheckBox;
    private TextView termsText;
    private TextView whyAccountLink;
    private LinearLayout emailErrorContainer;
    private LinearLayout passwordErrorContainer;
    private ImageView passwordClearButton;
    private ImageView emailClearButton;
    private OnboardingViewModel viewModel;

    /**
     * Attached to both text fields. The checkbox is not a text field, so its changes reach
     * updateViewState through its click listener instead.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence chars, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence chars, int i, int i1, int i2) {
            // react to text changes
            updateViewState();
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("REGISTER");
        View view = inflater.inflate(R.layout.fragment_on_boarding_create_account, container, false);
        emailField = view.findViewById(R.id.obEmailAddress);
        passwordField = view.findViewById(R.id.obPassword);
        continueButton = view.findViewById(R.id.obBtnContinue);
        termsCheckBox = view.findViewById(R.id.obChkTandCs);
        emailErrorContainer = view.findViewById(R.id.obEmailErr);
        passwordErrorContainer = view.findViewById(R.id.obPasswordErr);
        whyAccountLink = view.findViewById(R.id.obWhyAccount);

        whyAccountLink.setOnClickListener(v -> onWhyAccountClick(v));

        whyAccountLink.setPaintFlags(whyAccountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // terms and conditions
        termsText = view.findViewById(R.id.obTandCs);
        // Html.fromHtml turns the markup into styled text with a grey prefix and a link span, and
        // "&amp;" renders as "&". The movement method on the next line is what makes the span
        // respond to taps; without it the link shows but does nothing.
        termsText.setText(Html.fromHtml("<font color=#999999>By clicking this box, you agree with the</font> <a href=\"https://www.badgebox.example/terms-and-conditions\">Terms &amp; Conditions</a><font color=#999999>.</font>"));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        setupClickListeners(view);
        setupTextWatchers();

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
        // Each observer toggles its error container whenever the view model publishes a new
        // validity value. LiveData also delivers the current value, if one is set, once the
        // activity owner is at least started.
        viewModel.getEmailInvalid().observe(getActivity(), invalid -> showEmailError(invalid));
        viewModel.getPasswordInvalid().observe(getActivity(), invalid -> showPasswordError(invalid));

        observeData();
    }

//// Handler and Helper Methods

    private void onWhyAccountClick(View view){
        viewModel.showWhyAccountInfo();
    }

    private void showEmailError(Boolean show){
        // show is a boxed Boolean, so a null emission would throw on unboxing.
        emailErrorContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    private void showPasswordError(Boolean show){
        passwordErrorContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    private void onContinueClick(View view){
        viewModel.registerAccount(
            emailField.getText().toString().trim(),
            passwordField.getText().toString().trim(),
            "",
            ""
        );
    }

    /**
     * The checkbox has already toggled by the time its click listener runs, so isChecked in
     * updateViewState sees the new state.
     */
    private void onTermsCheckedClick(View view){
        updateViewState();
    }

    private void onPasswordClearClick(View view){
        passwordField.setText("");
    }

    private void onEmailClearClick(View view){
        emailField.setText("");
    }

    /**
     * The clear buttons are looked up here rather than in onCreateView, so this must run before
     * setupTextWatchers. updateViewState dereferences both buttons and would throw if a watcher
     * fired first.
     */
    private void setupClickListeners(View view){
        continueButton.setOnClickListener(v -> onContinueClick(v));
        termsCheckBox.setOnClickListener(v -> onTermsCheckedClick(v));
        passwordClearButton = view.findViewById(R.id.obPasswordClearBtn);
        passwordClearButton.setOnClickListener(v -> onPasswordClearClick(v));
        emailClearButton = view.findViewById(R.id.obEmailClearBtn);
        emailClearButton.setOnClickListener(v -> onEmailClearClick(v));
    }

    private void setupTextWatchers(){
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
    }

    private void updateViewState() {
        // visibility of clear text buttons
        passwordClearButton.setVisibility(passwordField.length() > 0 ? View.VISIBLE : View.GONE);
        emailClearButton.setVisibility(emailField.length() > 0 ? View.VISIBLE : View.GONE);

        // Starts true and is ANDed with three conditions; e.g. email and password filled but the
        // box unticked leaves it false, so continue stays disabled.
        boolean enabled = true;

        // requires both fields and the terms and conditions to be checked
        enabled = enabled && emailField.length() > 0;
        enabled = enabled && passwordField.length() > 0;
        enabled = enabled && termsCheckBox.isChecked();

        // enable or disable continue button
        continueButton.setEnabled(enabled);
    }

    private void observeData(){}
}
