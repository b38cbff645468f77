/*
 * Runs a card carousel that appears endless. The pager is given a thousand pages per card, and
 * each position maps back to a card by modulo. As the user drags, onPageScrolled shrinks the
 * outgoing page and grows the incoming one, finding each page's layout through the fragment tag
 * the pager assigns. onPageSelected reports the current card number to the dashboard.
 */
package app.ui.adapters;

import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.cardcarousel.CardCarouselFragment;
import android.rpl.skillswallet.activities.cardcarousel.CarouselLinearLayout;
import android.rpl.skillswallet.models.CarouselCard;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import rpl.vircarda.R;

//
// Handle card carousel fragments.
//
public class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    private FragmentManager fragmentManager;
    private DashboardActivity dashboard;
    private int cardCount;
    private float pageScale;

    public CarouselPagerAdapter(DashboardActivity dashboard,
                                FragmentManager fm,
                                List<CarouselCard> cards)
    {
        super(fm);

        this.fragmentManager = fm;
        this.dashboard       = dashboard;

        // The card list goes to CardCarouselFragment through a static call, so the fragment class
        // holds it rather than this adapter; only the list's size is kept here.
        CardCarouselFragment.setCards(cards);

        this.cardCount       = cards.size();
    }

    /**
     * Builds the tag FragmentPagerAdapter gives the fragments it adds, from the pager view id and
     * the item id, which defaults to the position.
     */
    private String getSwitcherTag(int position)
    {
        return "android:switcher:" + dashboard.cardCarousel.getId() + ":" + position;
    }

    private CarouselLinearLayout getCarouselLayout(int position)
    {
        return
           fragmentManager.findFragmentByTag(getSwitcherTag(position)).getView().findViewById(R.id.root_container);
    }

    @Override
    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels)
    {
        // As positionOffset runs from 0 to 1, the current page scales from 1.0 to 0.7 and the next
        // from 0.7 to 1.0; at 0.5 both are 0.85. If either fragment has not been created, the null
        // lookup throws, the exception is caught, and that frame is not scaled.
        if ((positionOffset >= 0) && ((positionOffset <= 1)))
        {
            try
            {
                CarouselLinearLayout current = getCarouselLayout(i);
                CarouselLinearLayout next    = getCarouselLayout(i + 1);

                current.setScaleBoth(1.0f - (0.3f * positionOffset));
                next.setScaleBoth(0.7f + (0.3f * positionOffset));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageSelected(int i)
    {
        // Maps a pager position to the 1-based number of the card getItem shows there, (i %
        // cardCount) + 1, so with 3 cards position 7 (card 1) shows 2 and position 3 shows 1.
        Log.d("DASH", String.format("Update counter using position=%d, cards=%d", i, cardCount));

        dashboard.updateCarouselCounter((i % cardCount) + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public int getCount()
    {
        int range = 0;

        try
        {
            // Makes 1000 copies of the card set, so with 4 cards the pager has 4000 positions.
            range = cardCount * 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return range;
    }

    @Override
    public Fragment getItem(int i)
    {
        try
        {
            // Only position cardCount, one full set in, starts at full scale. Every other page
            // starts at 0.7, the scale onPageScrolled gives a page that is not centred.
            if (i == cardCount)
                pageScale = 1.0f;
            else
                pageScale = 0.7f;

            // Reduces the pager position to a card index; position 4005 with 4 cards gives card 1.
            i %= cardCount;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return CardCarouselFragment.newInstance(dashboard, i, pageScale);
    }
}
