/*
 * First onboarding screen with two choices. Continue starts registration through the
 * activity-scoped OnboardingViewModel, while login opens the login screen through Navigator
 * without involving the view model. The view model is fetched in onActivityCreated, so both
 * onStart and the continue handler rely on that having run first.
 */
package android.rpl.skillswallet.activities;

import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.cards.util.Navigator;

import rpl.vircarda.R;

public class WelcomeFragment extends Fragment {
    private Button continueButton;
    private Button loginButton;

    private OnboardingViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("WELCOME TO BADGEBOX");
        View view = inflater.inflate(R.layout.fragment_on_boarding_intro, container, false);
        continueButton = view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(v -> onContinueClick(v));
        loginButton = view.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(v -> onLoginClick(v));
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
    }


    // page is resuming
    @Override
    public void onStart() {
        super.onStart();
        // On first display onStart follows onActivityCreated, so viewModel is set here. The call
        // repeats each time the user returns to this screen.
        viewModel.isPending();
    }

    // event handlers
    private void onContinueClick(View view) {
        viewModel.startRegistration();
    }
    private void onLoginClick(View view) {
        Navigator.openLogin(getActivity(), false);
    }
}
