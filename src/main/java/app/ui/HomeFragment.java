/*
 * Hosts a tab strip over a pager whose adapter holds one now-playing page, and passes player
 * updates and pause/resume calls to that adapter. onCreateView finds the tab strip and pager, then
 * setupTabs builds the adapter, links the tabs to the pager and draws dividers between tabs. The
 * public update and pause/resume methods call pagerAdapter directly, so they need onCreateView to
 * have run first, because the adapter is null until then.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gospelidea.ipuaradio.R;

import adapters.HomePagerAdapter;

public class HomeFragment extends Fragment {
    private TabLayout tabLayout;
    private HomePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private void setupTabs() {
        viewPager.setOffscreenPageLimit(3);
        // The adapter must be set before setupWithViewPager, which builds one tab per adapter page
        // from the page titles.
        setupAdapter(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // The strip's first child is the layout that holds the tab views; the instanceof check
        // skips the divider styling if that child is something else.
        View root = tabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable divider = new GradientDrawable();
            divider.setColor(Color.parseColor("#e1e1e5"));
            divider.setSize(2, 1);
            ((LinearLayout) root).setDividerDrawable(divider);
        }
    }

    /**
     * <p>
     *     Factory method of whole class. This method must be used only for new instantiation of {@link HomeFragment} objects.
     * </p>
     *
     * @return a new instance of {@link HomeFragment} class
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        // An empty bundle keeps getArguments non-null for code that reads it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupAdapter(ViewPager pager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle, not the
        // activity's.
        this.pagerAdapter = new HomePagerAdapter(this.getChildFragmentManager());
        pagerAdapter.addFragment(NowPlayingFragment.newInstance(), getString(R.string.tab_now_playing));
        pager.setAdapter(pagerAdapter);
    }

    /**
     * pagerAdapter is assigned only in setupAdapter, so this and the other delegating methods
     * throw NullPointerException if called before onCreateView.
     */
    public void updateNowPlaying(String url_logo){

      pagerAdapter.setCoverImage(url_logo);

    }

    public void updateNowPlayingTrack(String track, String artist){

       pagerAdapter.updateTrackInfo(track,artist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        this.tabLayout = root.findViewById(R.id.homeActivityTab);
        this.viewPager = root.findViewById(R.id.homeActivityViewPager);

        setupTabs();

        return root;
    }

    public void selectTab(int position){
        try {
            // getTabAt returns null for an out-of-range position or before the tabs exist; the
            // exception is caught and logged, so the call then does nothing.
            tabLayout.getTabAt(position).select();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void pauseTab(){
        pagerAdapter.pauseTab();
    }

    public void resumeTab(){
        pagerAdapter.resumeTab();
    }
}
