/*
 * Shows a tabbed pager of media group fragments, one per tab that the shared MediaConfig reports
 * for the list mode in the launch intent. onCreate checks that mode and the config, clears cached
 * temp files, builds the pager, registers a disconnect receiver and a local receiver for checking
 * (batch edit) mode, then opens the requested video or photo tab. Checking mode is driven entirely
 * by local broadcasts: buttons and fragments send ACTION_ENTER_CHECKING or ACTION_EXIT_CHECKING,
 * and this activity's own receiver switches the toolbar. The visible tab is published through the
 * static GROUP_VISIBLE_MAP plus a synchronous GROUP_CHANGED_ACTION broadcast.
 */
package com.quarero.dr.eyes.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.HotStatus;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.config.MediaTabs;
import com.quarero.dr.eyes.medialist.fragments.MediaGroupFragment;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.dr.view.HViewPager;
import com.quarero.dr.view.PagerSlidingTabStrip;

import java.util.HashMap;

public class MediaListActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * Intent extra choosing the starting tab; GOTO_VIDEO is the default, and any value other than
     * GOTO_VIDEO or GOTO_PHOTO leaves the pager on its first page without calling showGroup.
     */
    public static final String GOTO_PAGE = "goto_page";

    public static final int GOTO_VIDEO = 0;

    public static final int GOTO_PHOTO = 1;

    /**
     * Sent by showGroup with the selected tab index in the "idx" extra.
     */
    public static final String GROUP_CHANGED_ACTION = "com.quarero.forward.eyes.medialist.MediaListActivity.GROUP_CHANGED_ACTION";

    public static final String LIST_MODE = "list_mode";

    public static final String ACTION_ENTER_CHECKING = "com.quarero.forward.eyes.medialist.MediaListActivity.ACTION_ENTER_CHECKING";

    public static final String ACTION_EXIT_CHECKING = "com.quarero.forward.eyes.medialist.MediaListActivity.ACTION_EXIT_CHECKING";

    /**
     * Sent by clickCheckingAll and not in this activity's filter, so other receivers handle it;
     * the replies ACTION_CHECKING_ALL_DONE and ACTION_CHECKING_ALL_CANCEL only flip the select-all
     * button label.
     */
    public static final String ACTION_CHECKING_ALL = "com.quarero.forward.eyes.medialist.MediaListActivity.ACTION_CHECKING_ALL";

    public static final String ACTION_CHECKING_ALL_DONE = "com.quarero.forward.eyes.medialist.MediaListActivity.ACTION_CHECKING_ALL_DONE";

    public static final String ACTION_CHECKING_ALL_CANCEL = "com.quarero.forward.eyes.medialist.MediaListActivity.ACTION_CHECKING_ALL_CANCEL";

    private MediaConfig config;

    private TextView titleView;

    private HViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;

    private View tabUnderline;

    private View backButton;

    private View checkingButton;

    private Button checkingAllButton;

    private View checkingCancelButton;

    private MediaPagerAdapter pagerAdapter;

    private BroadcastReceiver checkingReceiver;

    private BroadcastReceiver disconnectReceiver;

    /**
     * Set only by enterCheckingMode and cleared by exitCheckingMode; onBackPressed uses it to
     * decide between leaving checking mode and closing the screen.
     */
    private boolean isChecking = false;

    /**
     * Kept by onPageScrollStateChanged so checking mode is refused while the pager is moving.
     */
    private boolean isScrollIdle = true;

    /**
     * Static and shared with the fragments, keyed by tab index; after showGroup exactly the
     * current tab maps to true.
     */
    public static HashMap<Integer, Boolean> GROUP_VISIBLE_MAP = new HashMap<Integer, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing or unknown mode closes the screen before any view or receiver exists, which is
        // why onDestroy null-checks both receivers.
        int listMode = intent.getIntExtra(LIST_MODE, MediaConfig.MODE_UNKNOWN);
        if (listMode == MediaConfig.MODE_UNKNOWN) {
            finish();
            return;
        }
        config = MediaConfig.getInstance();
        if (config == null) {
            TimaLogUtil.d("MediaListActivity.java:onCreate error:config is null, unknown Device CUSTOMER.");
            finish();
            return;
        }
        // Must run before getMediaTabs and before the adapter is built, since the adapter reads
        // its tabs from the config in its constructor.
        config.updateConfig(listMode);
        if (config.getMediaTabs() == null) {
            finish();
            return;
        }
        int gotoPage = intent.getIntExtra(GOTO_PAGE, GOTO_VIDEO);
        prepareCache();
        setContentView(R.layout.activity_media_list);
        titleView = (TextView) findViewById(R.id.tvMediaTitle);
        titleView.setText(config.isLocalMediaMode() ? getString(R.string.media_local_gallery) : getString(R.string.media_dvr_gallery));
        viewPager = (HViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        // Setting the limit to the tab count keeps every tab's fragment alive off screen, so all
        // of them stay able to receive the checking and group broadcasts.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.media_top_tab);
        tabUnderline = findViewById(R.id.media_top_tab_underline);
        backButton = findViewById(R.id.btn_back);
        checkingButton = findViewById(R.id.btn_checking);
        checkingAllButton = (Button) findViewById(R.id.btn_checking_all);
        checkingCancelButton = findViewById(R.id.btn_checking_cancel);
        //初始化批量编辑按钮的状态
        checkingAllButton.setVisibility(View.GONE);
        checkingCancelButton.setVisibility(View.GONE);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);

        //接收广播进行相关处理
        checkingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case ACTION_ENTER_CHECKING://进入批量编辑状态
                        enterCheckingMode();
                        break;
                    case ACTION_EXIT_CHECKING://退出批量编辑状态
                        // The label is reset here so that the next entry into checking mode starts
                        // with "select all".
                        checkingAllButton.setText(R.string.media_list_select_all);
                        exitCheckingMode();
                        break;
                    case ACTION_CHECKING_ALL_DONE://全选
                        checkingAllButton.setText(R.string.media_list_unselect_all);
                        break;
                    case ACTION_CHECKING_ALL_CANCEL://取消全选
                        checkingAllButton.setText(R.string.media_list_select_all);
                        break;
                }
            }
        };
        // Only a non-local (remote) gallery closes on disconnect; local media stays open.
        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!config.isLocalMediaMode()) {
                    finish();
                }
            }
        };
        IntentFilter disConnectFilter = new IntentFilter(
                "com.quarero.forward.eyes.conn.CONNECTIVITY_DISCONNECTED");
        // Registered with the global context rather than LocalBroadcastManager, so the disconnect
        // action can arrive from outside the local broadcaster.
        registerReceiver(disconnectReceiver, disConnectFilter);
        IntentFilter checkingFilter = new IntentFilter();
        checkingFilter.addAction(ACTION_ENTER_CHECKING);
        checkingFilter.addAction(ACTION_EXIT_CHECKING);
        checkingFilter.addAction(ACTION_CHECKING_ALL_DONE);
        checkingFilter.addAction(ACTION_CHECKING_ALL_CANCEL);
        checkingFilter.setPriority(0);
        LocalBroadcastManager.getInstance(this).registerReceiver(checkingReceiver, checkingFilter);
        // For example, with GOTO_PHOTO the pager jumps to config.getPhotoTabIdx(), and showGroup
        // marks that index visible and broadcasts it.
        switch (gotoPage) {
            case GOTO_VIDEO:
                int videoIdx = config.getVideoTabIdx();
                viewPager.setCurrentItem(videoIdx);
                showGroup(videoIdx);
                break;
            case GOTO_PHOTO:
                int photoIdx = config.getPhotoTabIdx();
                viewPager.setCurrentItem(config.getPhotoTabIdx());
                showGroup(photoIdx);
                break;
        }
        // Paired with config.onExit in onDestroy.
        config.onEnter();
    }

    /**
     * While the keep-cache flag is false, the flag is set and temp files are cleaned. After that,
     * cleaning happens only once a format has finished; the format flag is then cleared and all
     * loaded marks are dropped so the groups reload.
     */
    private void prepareCache() {
        if (HotStatus.isKeepCache()) {
            if (TimaSettings.getInstance().mIsFormatDone) {
                HotStatus.unmarkLoadedAll();
                TimaSettings.getInstance().mIsFormatDone = false;
                cleanTempFiles();
            }
        } else {
            HotStatus.setKeepCache(true);
            //第一次进入时清理缓存文件
            cleanTempFiles();
        }
    }

    /**
     * For example, with three tabs and currentPage 2 the map becomes {0:false, 1:false, 2:true}.
     * sendBroadcastSync runs the receivers before it returns, so they already see the updated map.
     */
    private void showGroup(int currentPage) {
        int groupCount = pagerAdapter.getCount();
        for (int i = 0; i < groupCount; i++) {
            GROUP_VISIBLE_MAP.put(i, false);
        }
        GROUP_VISIBLE_MAP.put(currentPage, true);
        Intent intent = new Intent(GROUP_CHANGED_ACTION);
        intent.putExtra("idx", currentPage);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    private void cleanTempFiles() {
        MediaUtils.cleanTmps(config.getVideoPath());
        MediaUtils.cleanTmps(config.getPhotoPath());
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickChecking(View view) {
        doEnterChecking(this);
    }

    public void clickCheckingCancel(View view) {
        onBackPressed();
    }

    public void clickCheckingAll(View view) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CHECKING_ALL));
    }

    /**
     * If the pager is mid-swipe, an exit broadcast is sent instead, so fragments that reacted to
     * the enter broadcast switch back, and the toolbar here stays unchanged.
     */
    private void enterCheckingMode() {
        if (!isScrollIdle) {
            doExitChecking(this);
            return;
        }
        isChecking = true;
        // Locks paging so the checked items stay on one tab while checking.
        viewPager.setScrollable(false);
        tabStrip.setVisibility(View.GONE);
        tabUnderline.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        checkingAllButton.setVisibility(View.VISIBLE);
        checkingButton.setVisibility(View.GONE);
        checkingCancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Goes through the broadcast rather than calling enterCheckingMode directly, so this activity
     * and every fragment change state together.
     */
    public static void doEnterChecking(Context context) {//广播通知所有界面进入批量编辑状态
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ENTER_CHECKING));
    }

    public static void doExitChecking(Context context) {//广播通知所有界面退出批量编辑状态
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_EXIT_CHECKING));
    }

    /**
     * Mirrors enterCheckingMode step for step; isChecking is cleared last.
     */
    private void exitCheckingMode() {
        viewPager.setScrollable(true);
        tabStrip.setVisibility(View.VISIBLE);
        tabUnderline.setVisibility(View.VISIBLE);
        checkingAllButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        checkingCancelButton.setVisibility(View.GONE);
        checkingButton.setVisibility(View.VISIBLE);
        isChecking = false;
    }

    /**
     * The cancel button also routes here, so in checking mode both back and cancel only broadcast
     * an exit, and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        if (isChecking) {
            doExitChecking(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each receiver and the config are released only if onCreate got far enough to set them up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disconnectReceiver != null) {
            unregisterReceiver(disconnectReceiver);
        }
        if (checkingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(checkingReceiver);
        }
        if (config != null) {
            config.onExit();
        }
    }

    /**
     * Only SCROLL_STATE_IDLE counts as idle; the dragging and settling states block checking mode.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        isScrollIdle = state == ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Each tab change republishes the visible group through showGroup.
     */
    @Override
    public void onPageSelected(int position) {
        showGroup(position);
    }

    /**
     * Count and titles come from the MediaTabs captured at construction, so they follow the mode
     * set by updateConfig. Each page is a MediaGroupFragment created from its position alone.
     */
    class MediaPagerAdapter extends FragmentPagerAdapter {

        private MediaTabs tabs;

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
            this.tabs = config.getMediaTabs();
        }

        @Override
        public int getCount() {
            return tabs.getSize();
        }

        @Override
        public Fragment getItem(int position) {
            return MediaGroupFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.getTab(position).name;
        }
    }

    /**
     * Pause and resume are forwarded to the shared config.
     */
    @Override
    protected void onPause() {
        super.onPause();
        config.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        config.onResume();
    }
}
