/*
 * Registration step that collects a code and a PIN, with clear buttons and a continue button kept
 * in step with the two fields. onCreateView attaches the watchers and the buttons.
 * onActivityCreated fetches the activity-scoped OnboardingViewModel and refills both fields from
 * it, and onStart calls isPending on it each time the screen becomes visible. Continue passes the
 * field text, untrimmed, to verifyRegistration.
 */
package android.rpl.skillswallet.activities;

import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import rpl.vircarda.R;

public class RegistrationPinFragment extends Fragment {

    private EditText codeField;
    private EditText pinField;
    ImageView codeClearButton;
    ImageView pinClearButton;
    Button continueButton;

    private OnboardingViewModel viewModel;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Recomputes from both field lengths, so it does not matter which field the edit came
            // from.
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };

    //lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         getActivity().setTitle("REGISTER");
        View view = inflater.inflate(R.layout.fragment_on_boarding_reg_pin, container, false);
        codeField = view.findViewById(R.id.obRegCode);
        pinField = view.findViewById(R.id.obPINNumber);
        // Watchers fire only on edits. The first edit comes from loadSavedValues in onActivityCreated, by which
        // time the clear buttons below are bound.
        codeField.addTextChangedListener(textWatcher);
        pinField.addTextChangedListener(textWatcher);

        continueButton = view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(v -> onContinueClick(v));
        codeClearButton = view.findViewById(R.id.obRegCode_clearBtn);
        codeClearButton.setOnClickListener(v -> onCodeClearClick(v));
        pinClearButton = view.findViewById(R.id.obPINNumber_clearBtn);
        pinClearButton.setOnClickListener(v -> onPinClearClick(v));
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

        // set any values the user has previously entered
        loadSavedValues();
    }

    // page is resuming
    @Override
    public void onStart() {
        super.onStart();
        // On first display onStart follows onActivityCreated, so viewModel is already assigned
        // here.
        viewModel.isPending();
    }

//// Handlers and Helpers

    private void updateButtonState(){
        codeClearButton.setVisibility(codeField.length() > 0 ? View.VISIBLE : View.GONE);
        pinClearButton.setVisibility(pinField.length() > 0 ? View.VISIBLE : View.GONE);

        // Both fields must be non-empty; e.g. code "1234" with an empty PIN keeps continue
        // disabled.
        boolean enabled = true;

        enabled = enabled && codeField.length() > 0;
        enabled = enabled && pinField.length() > 0;

        continueButton.setEnabled(enabled);
    }
    private void onContinueClick(View view) {
        // Unlike the login and register screens, these values are not trimmed, so surrounding
        // spaces reach verifyRegistration as typed.
        viewModel.verifyRegistration(
                codeField.getText().toString(),
                pinField.getText().toString()
        );
    }

    private void onCodeClearClick(View view){
        codeField.setText("");
    }
    private void onPinClearClick(View view){
        pinField.setText("");
    }

    private void loadSavedValues(){
        // Each setText triggers updateButtonState. After this first call only the code is filled,
        // so continue stays disabled until the PIN is restored on the next line.
        codeField.setText(viewModel.getRegistrationNumber());
        pinField.setText(viewModel.getPin());
    }

}
