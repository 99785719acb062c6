/*
 * Shows one top-level media tab as a pager of list pages, one per sub-tab that MediaConfig lists
 * for this tab's index, with a tab strip above it. onCreate reads the index and the sub-tabs.
 * onCreateView builds the pager, adapter and strip, and registers a local receiver for the enter
 * and exit checking actions of MediaListActivity. Entering checking hides the sub-tab strip only
 * while the pager is idle, and exiting shows it again unless there is a single sub-tab. The idle
 * flag is kept current by page-scroll callbacks routed through the strip.
 */
package com.quarero.dr.eyes.medialist.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.config.SubMediaTab;
import com.quarero.dr.view.HViewPager;
import com.quarero.dr.view.PagerSlidingTabStrip;

import java.util.List;

/**
 * Fragment class that holds all fragments in the same tab(each tab below holds fragments too, yes, kind of recursive)
 */
public class MediaGroupFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * argument index
     */
    public static final String ARG_IDX = "ARG_IDX";

    /** configuration instance */
    private MediaConfig mConfig;

    /**
     * Top-level tab index from the arguments; each child page receives it together with its own
     * sub-tab position.
     */
    private int mIdx;
    private HViewPager mPager;
    private MediaGroupPagerAdapter mAdapter;

    private List<SubMediaTab> mSubtabs;
    private View mTabLayout;

    private View mUnderline;
    /**
     * True when there are no sub-tabs or exactly one; the strip is then hidden at view creation
     * and stays hidden when checking ends.
     */
    private boolean mIsSingleTab = false;

    private BroadcastReceiver mReceiver;
    /**
     * Starts true and becomes false while the pager is dragging or settling, as reported through
     * onPageScrollStateChanged.
     */
    private boolean mIsScrollIdle = true;

    public MediaGroupFragment() {
    }

    /**
     * If a page scroll is in progress, the strip is left visible and
     * MediaListActivity.doExitChecking is called instead.
     */
    private void onEnterChecking() {
        if (mIsScrollIdle) {
            hideSubTabs();
        } else {
            MediaListActivity.doExitChecking(getContext());
        }
    }

    private void onExitChecking() {
        if (!mIsSingleTab) {
            showSubTabs();
        }
    }

    /**
     * factory method
     * @param idx index of the tab
     * @return an instance of this fragment
     */
    public static MediaGroupFragment newInstance(int idx) {
        MediaGroupFragment fragment = new MediaGroupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IDX, idx);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses views found in onCreateView, so it must not run before the view exists.
     */
    public void hideSubTabs() {
        mTabLayout.setVisibility(View.GONE);
        mUnderline.setVisibility(View.GONE);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get config
        mConfig = MediaConfig.getInstance();

        // Without a config or media tabs the host activity is finished and mSubtabs stays null,
        // which the adapter reports as zero pages.
        if (mConfig != null && mConfig.getMediaTabs() != null) {
            mIdx = getArguments().getInt(ARG_IDX);
            mSubtabs = mConfig.getMediaTabs().getSubTabs(mIdx);
        } else {
            Log.d("MediaGroupFragment.java", "onCreate, config is gone!");
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_group, container, false);

        mPager = (HViewPager) view.findViewById(R.id.media_group_pager);
        mPager.setScrollable(false);

        mTabLayout = view.findViewById(R.id.media_group_tab_layout);
        mUnderline = view.findViewById(R.id.media_group_tab_underline);

        // The child fragment manager keeps the sub-tab pages nested in this fragment's lifecycle.
        mAdapter = new MediaGroupPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.media_group_tab);
        tabStrip.setViewPager(mPager);
        // The strip forwards page-change callbacks here, which is how mIsScrollIdle gets updated.
        tabStrip.setOnPageChangeListener(this);

        // For example, a tab with one sub-tab gives size 1, so the strip and underline are hidden.
        mIsSingleTab = mSubtabs == null || mSubtabs.size() == 1;
        if (mIsSingleTab) {
            hideSubTabs();
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case MediaListActivity.ACTION_ENTER_CHECKING:
                        onEnterChecking();
                        break;
                    case MediaListActivity.ACTION_EXIT_CHECKING:
                        onExitChecking();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaListActivity.ACTION_ENTER_CHECKING);
        filter.addAction(MediaListActivity.ACTION_EXIT_CHECKING);
        filter.setPriority(1);
        // Registered per view and unregistered in onDestroyView, so broadcasts are handled only
        // while the view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mIsScrollIdle = state == ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    public void showSubTabs() {
        mTabLayout.setVisibility(View.VISIBLE);
        mUnderline.setVisibility(View.VISIBLE);
    }

    /**
     * pager adapter
     */
    class MediaGroupPagerAdapter extends FragmentPagerAdapter {
        public MediaGroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mSubtabs == null ? 0 : mSubtabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // the page is built from the group index and the sub-tab position.
            return MediaListFragment.newInstance(mIdx, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Relies on mSubtabs being non-null, which holds whenever getCount gave the strip any
            // position.
            return mSubtabs.get(position).name;
        }
    }
}
