/*
 * Supplies the card screen's pages to a ViewPager: getItem builds a fresh fragment for a position
 * and getCount returns the count the caller passed in, which decides how many of the pages can be
 * reached.
 */
package app.core.client.card.display.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.card.tabs.CoreDataFragment;
import app.card.tabs.QualificationsFragment;
import app.card.tabs.ReadCardFragment;
import app.card.tabs.ShowCardFragment;

/**
 * The card screen's tabs, in the order DisplayCardActivity.setupTabs adds them: Card, Read Card,
 * Core Data, Other Data.
 */
public class CardTabsAdapter extends FragmentStatePagerAdapter {

    private final int tabCount;

    public CardTabsAdapter(FragmentManager fragmentManager, int tabCount) {
        // With this behaviour only the page on screen is resumed; pages beside it are held at
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ShowCardFragment();
            case 1:
                return new ReadCardFragment();
            case 2:
                return new CoreDataFragment();
            // Position 3 and any position above it give QualificationsFragment.
            default:
                return new QualificationsFragment();
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
