/*
 * Supplies the message screen's pager with one new fragment per tab position, and reports the tab
 * count given at construction as the page count.
 */
package zallera.tkp_push_message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the message screen's ViewPager, one per tab: today, past and production messages.
 */
public class MessageMainAdapter extends FragmentPagerAdapter {
    private int mTabCount;

    public MessageMainAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        mTabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 1 and 2 pick the past and production lists; position 0 and any other position
        // fall to the default branch, so a tab count above three repeats the current list.
        switch (position) {
            case 1:
                return new FragmentPastList();
            case 2:
                return new FragmentMpsList();
            default:
                return new FragmentCurrentList();
        }
    }

    @Override
    public int getCount() {
        return mTabCount;
    }
}
