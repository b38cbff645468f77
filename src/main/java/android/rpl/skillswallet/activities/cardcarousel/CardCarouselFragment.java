/*
 * Shows one card image as a carousel page and opens that card's detail screen when the image is
 * tapped. newInstance stores a position and a scale as arguments, and onCreate reads the screen
 * size. onCreateView then sizes the image from the screen size, takes the bitmap at that position
 * from the static list set by setCards, and applies the scale to the root container. setCards must
 * be called before any page view is created, because every instance reads that list by index.
 */
package android.rpl.skillswallet.activities.cardcarousel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.CarouselCard;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import rpl.vircarda.R;
import timber.log.Timber;

public class CardCarouselFragment extends Fragment{

    private String TAG = "CaroCard";

    private int screenWidth;

    private int screenHeight;

    /**
     * Reads the full display size in pixels through the host activity, so it must run once the
     * fragment is attached, as it does from onCreate.
     */
    private void initScreenSize() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Shared by every page. Positions given to newInstance index into it, so replacing it changes
     * what existing pages show and open.
     */
    private static List<CarouselCard> cards;

    public static void setCards(List<CarouselCard> arrayList) {
        cards = arrayList;
    }

    /**
     * The listener is attached only to the page's ImageView, so the cast holds. The card always
     * opens on tab 0.
     */
    private void onCardClicked(int position, View view) {
        ImageView imgCard = (ImageView) view;
        openCardActivity(cards.get(position).card, 0, imgCard);
    }

    /**
     * Only the card ID, serial number and tab travel in the intent; imgCard is not read.
     */
    private void openCardActivity(Card card, int selectedTab, ImageView imgCard)
    {
        Intent intent = new Intent(getActivity(), DisplayCardActivity.class);
        intent.putExtra("CardID", card.CardID);
        intent.putExtra("SerialNumber", card.SerialNumber);
        intent.putExtra("SelectedTab", selectedTab);
        startActivity(intent);
    }

    /**
     * Fragment.instantiate attaches the bundle as the fragment's arguments, so position and scale
     * are still there when the system recreates the fragment.
     */
    public static Fragment newInstance(DashboardActivity homeActivity, int pos, float scale) {
        Bundle b = new Bundle();
        b.putInt("position", pos);
        b.putFloat("scale", scale);
        return Fragment.instantiate(homeActivity, CardCarouselFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreenSize();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the fragment has no place in a layout, so no view is built.
        if (container == null)
            return null;

        int pos = getArguments().getInt("position");
        float scale = getArguments().getFloat("scale");
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_image, container, false);
        ImageView imageView = linearLayout.findViewById(R.id.pagerImg);

        // For example, on a 1080x1920 screen the image is 810 pixels wide (1080 × 0.75) and 960
        // pixels high (1920 / 2).
        final double CARD_WIDTH_FACTOR = 0.75;
        int dvcWidth = (int) (screenWidth * CARD_WIDTH_FACTOR);
        int dvcHeight = screenHeight / 2;

        imageView.setLayoutParams(new LinearLayout.LayoutParams(dvcWidth, dvcHeight));

        Timber.tag(TAG).d("card width = %s, card height = %s", dvcWidth, dvcHeight);

        // pos must be a valid index into cards, or get throws.
        imageView.setImageBitmap(cards.get(pos).cardimage);
        imageView.setOnClickListener((v) -> onCardClicked(pos, v));

        CarouselLinearLayout root = linearLayout.findViewById(R.id.root_container);
        root.setScaleBoth(scale);

        return linearLayout;
    }
}
