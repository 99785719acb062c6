/*
 * Keeps a single process-wide media configuration holding the storage folders and two tab sets,
 * one for local files and one for remote ones. init builds the device subclass, lets it fill the
 * remote tabs through onCreateTabs, checks the paths and creates the folders. updateConfig then
 * picks which tab set getMediaTabs returns. getInstance returns null until init runs and again
 * after release, and the static start methods open the list screen with a mode and a starting
 * page.
 */
package com.quarero.dr.eyes.medialist.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.dr.common.config.Constants;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.medialist.config.devices.MediaConfigImpl;
import com.quarero.dr.eyes.medialist.fragments.MediaListFragment;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.helper.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaConfig {
    public static final String CHIP_ROOT = "NOVA/";
    public static final int MODE_LOCAL = 0;
    public static final int MODE_REMOTE = 1;
    public static final int MODE_UNKNOWN = -1;
    private static final String TAG = "MediaConfig";
    /**
     * Set only by init and cleared only by release.
     */
    private static MediaConfig instance;
    protected MediaTabs localTabs;
    protected String filePath;
    protected String cachePath;
    protected String videoPath;
    protected String photoPath;
    /**
     * While this stays MODE_UNKNOWN, that is, until updateConfig is called, getMediaTabs returns
     * null.
     */
    public int listMode = MODE_UNKNOWN;
    protected MediaTabs remoteTabs = new MediaTabs();

    /**
     * initTabs runs after this class's field initializers, so localTabs exists as soon as any
     * subclass instance is built.
     */
    public MediaConfig() {
        initTabs();
    }

    /**
     * Local tabs are fixed at construction: one video tab and one photo tab, each with a single
     * local sub-tab that only allows delete.
     */
    private void initTabs() {
        this.localTabs = new MediaTabs();
        List<MediaTab> tabs = new ArrayList<>();
        this.localTabs.setTabs(tabs);
        List<SubMediaTab> subTabs = new ArrayList<>();
        // The sub-tab list is attached to the tab before it is filled; this works because MediaTab
        // keeps the list by reference.
        tabs.add(MediaTab.create(App.app.getString(R.string.media_video), 0, subTabs));
        subTabs.add(SubMediaTab.create(App.app.getString(R.string.media_video_downloaded), 0, true, new MediaAction(MediaAction.DELETE), true));
        subTabs = new ArrayList<>();
        tabs.add(MediaTab.create(App.app.getString(R.string.media_photo), 1, subTabs));
        subTabs.add(SubMediaTab.create(App.app.getString(R.string.media_photo_downloaded), 0, false, new MediaAction(MediaAction.DELETE), true));
    }

    private static boolean createFolders(String... paths) {
        boolean allCreated = true;
        for (String path : paths) {
            File file = new File(path);
            // An existing path is skipped. A failed mkdirs marks the result false, but the loop
            // still tries the remaining paths.
            if (!file.exists() && !file.mkdirs()) {
                allCreated = false;
            }
        }
        return allCreated;
    }

    private static MediaConfig createDefault() {
        String rootPath = getRootPath();
        // Only the root is set here; setFilePath derives the cache, video and photo folders from
        // it.
        MediaConfig mediaConfigImpl = new MediaConfigImpl();
        mediaConfigImpl.setFilePath(rootPath);
        return mediaConfigImpl;
    }

    public static MediaConfig getInstance() {
        if (instance == null) {
            // Only logs, so callers get null and must handle it before init or after release.
            Log.d(TAG, "MediaConfig is gone");
        }
        return instance;
    }

    public static String getRootPath() {
        return Constants.CARNET_SD_FOLDER + "dr/NOVA/";
    }

    public static MediaConfig init() {
        instance = createDefault();
        MediaTabs mediaTabs = new MediaTabs();
        // The fresh MediaTabs replaces the one from the field initializer before the subclass
        // fills it.
        instance.remoteTabs = mediaTabs;
        instance.onCreateTabs(mediaTabs);
        if (TextUtils.isEmpty(instance.filePath) || TextUtils.isEmpty(instance.cachePath)) {
            throw new RuntimeException("call setPath to config path information");
        }
        // A folder creation failure is only logged; init still returns the instance.
        if (!createFolders(instance.filePath, instance.cachePath, instance.videoPath, instance.photoPath)) {
            TimaLogUtil.e("MediaConfig->init: Create folders error!");
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    /**
     * goto_page picks the starting page, list_mode picks local or remote tabs; here the local
     * tabs open on the video page.
     */
    public static void startLocalMediaList(Context context) {
        Intent intent = new Intent(context, MediaListActivity.class);
        intent.putExtra(MediaListActivity.GOTO_PAGE, MediaListActivity.GOTO_VIDEO);
        intent.putExtra(MediaListActivity.LIST_MODE, MODE_LOCAL);
        context.startActivity(intent);
    }

    /**
     * The photo and video launchers both open remote mode and differ only in the starting page.
     */
    public static void startMediaListPhoto(Context context) {
        Intent intent = new Intent(context, MediaListActivity.class);
        intent.putExtra(MediaListActivity.LIST_MODE, MODE_REMOTE);
        intent.putExtra(MediaListActivity.GOTO_PAGE, MediaListActivity.GOTO_PHOTO);
        context.startActivity(intent);
    }

    public static void startMediaListVideo(Context context) {
        Intent intent = new Intent(context, MediaListActivity.class);
        intent.putExtra(MediaListActivity.GOTO_PAGE, MediaListActivity.GOTO_VIDEO);
        intent.putExtra(MediaListActivity.LIST_MODE, MODE_REMOTE);
        context.startActivity(intent);
    }

    /**
     * The load and lifecycle hooks below are empty here; a subclass may override them, and
     * MediaConfigImpl does not.
     */
    public void afterLoadData(MediaListFragment mediaListFragment) {
    }

    public void beforeLoadData(MediaListFragment mediaListFragment) {
    }

    public String getCachePath() {
        return this.cachePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public MediaTabs getMediaTabs() {
        MediaTabs mediaTabs;
        // Which tab set is returned depends only on listMode; any mode other than local or remote
        // yields null.
        switch (this.listMode) {
            case MODE_LOCAL:
                mediaTabs = this.localTabs;
                break;
            case MODE_REMOTE:
                mediaTabs = this.remoteTabs;
                break;
            default:
                mediaTabs = null;
                break;
        }
        return mediaTabs;
    }

    public String getPhotoPath() {
        return this.photoPath;
    }

    public abstract int getPhotoTabIdx();

    public String getVideoPath() {
        return this.videoPath;
    }

    public abstract int getVideoTabIdx();

    public boolean isLocalMediaMode() {
        return this.listMode == MODE_LOCAL;
    }

    public abstract void onCreateTabs(MediaTabs mediaTabs);

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Sub-folders are built by plain string concatenation, so the path should end with a slash.
     * For a root ending in dr/NOVA/, the cache folder becomes dr/NOVA/cache/.
     */
    public void setFilePath(String path) {
        this.filePath = path;
        this.cachePath = path + "cache/";
        this.videoPath = path + "videos/";
        this.photoPath = path + "photos/";
    }

    public void updateConfig(int listMode) {
        this.listMode = listMode;
    }
}
