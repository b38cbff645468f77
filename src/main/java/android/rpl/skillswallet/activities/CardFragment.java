/*
 * Shows the front and back card images held by the activity-scoped OnboardingViewModel and lets
 * the user flip between them or say the card is not theirs. onCreateView inflates and wires the
 * views, then onActivityCreated fetches the shared view model and fills both images. Listeners
 * therefore must not fire before that point, or viewModel would still be null. Flipping is handled
 * locally, while the "not my card" and continue taps become view model calls.
 */
package android.rpl.skillswallet.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.rpl.skillswallet.activities.dialog.OnboardingViewModel;
import android.rpl.skillswallet.global.AppMain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import rpl.vircarda.R;

public class CardFragment extends Fragment {
    private OnboardingViewModel viewModel;

    private ImageView frontImage;
    private ImageView backImage;
    private TextView notMyCardButton;
    private ViewFlipper cardFlipper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("REGISTER");
        View view = inflater.inflate(R.layout.fragment_on_boarding_show_card, container, false);
        frontImage = view.findViewById(R.id.obCardImageFront);
        backImage = view.findViewById(R.id.obCardImageBack);
        cardFlipper = view.findViewById(R.id.obCardImageFlipper);
        // The outgoing image shrinks and the incoming one grows, which gives a card-turning
        // effect. Both animations are loaded with the application context from AppMain.
        cardFlipper.setInAnimation(AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.grow_from_middle));
        cardFlipper.setOutAnimation(AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.shrink_to_middle));
        cardFlipper.setOnClickListener(v -> onFlipClick(v));

        notMyCardButton = view.findViewById(R.id.obBtnNotMyCard);
        notMyCardButton.setOnClickListener(v -> onNotMyCardClick(v));
        // OR-ing in the underline flag keeps the paint flags the text already had, so the button
        // looks like a link.
        notMyCardButton.setPaintFlags(notMyCardButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.findViewById(R.id.obBtnContinue).setOnClickListener(v -> onContinueClick(v));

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

        // The images are set here, not in onCreateView, because viewModel is only assigned in this
        // method.
        frontImage.setImageBitmap(viewModel.getFrontImage());
        backImage.setImageBitmap(viewModel.getBackImage());
    }

    // event handlers

    private void onFlipClick(View view) {
        // showNext wraps back to the first child after the last one, so with the two images each
        // tap alternates front and back.
        cardFlipper.showNext();
    }
    private void onNotMyCardClick(View view) {
        viewModel.publishSupportNumber();
    }
    private void onContinueClick(View view) {
        viewModel.signalVerified();
    }
}
