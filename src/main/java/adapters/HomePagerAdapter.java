/*
 * Holds the home pager's pages and tab titles in two lists that addFragment fills side by side,
 * and keeps the NowPlayingFragment it was given so that the activity's now-playing calls can be
 * forwarded to it.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.ui.NowPlayingFragment;

/**
 * The home pager's pages with their tab titles. The now-playing calls go to the
 * NowPlayingFragment among them.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private NowPlayingFragment nowPlaying;

    public HomePagerAdapter(FragmentManager fm) {
        // With this behavior only the page on screen is resumed; the pager's other pages stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        // The now-playing calls below go to the last NowPlayingFragment added, so one must be
        // added before any of them is made.
        if (fragment instanceof NowPlayingFragment) nowPlaying = (NowPlayingFragment) fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void setCoverImage(String url) {
        nowPlaying.setCoverImage(url);
    }

    public void updateTrackInfo(String track, String artist) {
        nowPlaying.updateTrackInfo(track, artist);
    }

    public void pauseTab() {
        nowPlaying.hideRunningTime();
    }

    public void resumeTab() {
        nowPlaying.initVolume();
    }
}
