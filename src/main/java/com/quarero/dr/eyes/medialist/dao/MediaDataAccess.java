/*
 * Supplies the media list screens with data: item lists cached in SharedPreferences, listings of
 * remote files through TimaApi and of local folders, and batch download, delete, lock and unlock
 * of items. Each batch method sends onPreAction with a Cancelable and then starts a worker thread
 * that handles items in order, sending onStep for each, and ends with onActionSucceed or
 * onActionFailed followed by onActionDone. The per-item helpers block that worker: downloadFile
 * waits until a Downloader stops, and deleteFile, lockFile and unlockFile wait up to TIMEOUT_MS
 * for the device reply. init creates the shared instance and release drops it.
 */
package com.quarero.dr.eyes.medialist.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.config.MediaTab;
import com.quarero.dr.eyes.medialist.config.SubMediaTab;
import com.quarero.dr.eyes.medialist.fragments.MediaListFragment;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaFileListResponse;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.dr.utils.TimaLogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MediaDataAccess {

    /**
     * SharedPreferences file that holds every cached item list, each under a key chosen by the
     * caller.
     */
    private static final String PREFS_NAME = "media_data_cache";

    /**
     * How long each blocking device command waits before it returns 0, meaning no reply.
     */
    private static final long TIMEOUT_MS = 15 * 1000;// 15s for cmd reply.

    /**
     * Callbacks for a batch action. Each notify helper posts its hook to uiHandler when one is
     * set, and otherwise calls it at once on the calling thread, which for batch actions is the
     * worker thread. Subclasses override only the hooks they need; the defaults do nothing.
     */
    public static class FilesActionListener {
        public Handler uiHandler;

        public FilesActionListener(Handler handler) {
            uiHandler = handler;
        }

        /**
         * Last callback of every batch, sent after success or failure.
         */
        private void notifyDone() {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionDone();
                    }
                });
            } else {
                onActionDone();
            }
        }

        /**
         * Byte progress of the current download; downloaded already includes bytes resumed from a
         * partial .tmp file.
         */
        private void notifySubStep(final long downloaded, final long total) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSubStep(downloaded, total);
                    }
                });
            } else {
                onSubStep(downloaded, total);
            }
        }

        /**
         * item is the one about to be handled; items is the whole list given to the batch.
         */
        private void notifyStep(final MediaItem item, final List<MediaItem> items) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStep(item, items);
                    }
                });
            } else {
                onStep(item, items);
            }
        }

        private void notifySucceed(final List<MediaItem> items) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionSucceed(items);
                    }
                });
            } else {
                onActionSucceed(items);
            }
        }

        private void notifyPreAction(final List<MediaItem> items, final Cancelable cancelable) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPreAction(items, cancelable);
                    }
                });
            } else {
                onPreAction(items, cancelable);
            }
        }

        /**
         * failed and succeedItems together can hold fewer items than were asked for: items skipped
         * after a cancel or a storage-full stop, or whose command got no reply, go into neither
         * list.
         */
        private void notifyFailed(final List<MediaItem> failed, final List<MediaItem> succeedItems, final String message) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionFailed(failed, succeedItems, message);
                    }
                });
            } else {
                onActionFailed(failed, succeedItems, message);
            }
        }

        public void onActionDone() {}
        public void onStep(MediaItem currentItem, List<MediaItem> items) {}
        public void onSubStep(long downloaded, long total) {}
        public void onActionSucceed(List<MediaItem> items) {}
        public void onActionFailed(List<MediaItem> failedItems, List<MediaItem> succeedItems, String error) {}
        /**
         * Receives the Cancelable whose cancel stops the batch before its next item and also stops
         * a running download.
         */
        public void onPreAction(List<MediaItem> items, Cancelable cancelable) {}
    }

    /**
     * Callbacks for listing files; each helper posts to the handler or calls the hook directly,
     * the same way as FilesActionListener.
     */
    public static class LoadFilesActionListener {
        private Handler uiHandler;

        public LoadFilesActionListener(Handler handler) {
            uiHandler = handler;
        }

        private void notifyPreAction() {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPreAction();
                    }
                });
            } else {
                onPreAction();
            }
        }

        private void notifyFailed(final String message) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionFailed(message);
                    }
                });
            } else {
                onActionFailed(message);
            }
        }

        private void notifySucceed(final List<MediaItem> items) {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionSucceed(items);
                    }
                });
            } else {
                onActionSucceed(items);
            }
        }

        private void notifyDone() {
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onActionDone();
                    }
                });
            } else {
                onActionDone();
            }
        }

        public void onActionDone() {}
        public void onActionSucceed(List<MediaItem> items) {}
        public void onActionFailed(String error) {}
        public void onPreAction() {}
    }

    /**
     * Null until init and again after release, so callers of getInstance must handle null.
     */
    private static MediaDataAccess instance;

    public static MediaDataAccess getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier instance with a new one that keeps c for as long as it lives.
     */
    public static MediaDataAccess init(Context c) {
        instance = null;
        instance = new MediaDataAccess(c);
        return instance;
    }

    public static void release() {
        instance = null;
    }

    private Context context;
    private Gson gson;

    private MediaDataAccess(Context c) {
        context = c;
        gson = new GsonBuilder().create();
    }

    /**
     * commit writes synchronously, so the value is stored by the time this returns.
     */
    @SuppressLint("CommitPrefEdits")
    public void saveCache(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).commit();
    }

    public void saveItemsCache(String key, List<MediaItem> items) {
        saveCache(key, gson.toJson(items));
    }

    public String loadCache(String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    /**
     * Returns null when the key is missing or holds an empty string; the TypeToken keeps the
     * element type, so Gson builds MediaItem objects and not generic maps.
     */
    public List<MediaItem> loadItemsCache(String key) {
        List<MediaItem> items = null;
        final String cacheValue = loadCache(key);
        if(!TextUtils.isEmpty(cacheValue)) {
            Type type = new TypeToken<List<MediaItem>>(){}.getType();
            items = gson.fromJson(cacheValue, type);
        }
        return items;
    }

    @SuppressLint("CommitPrefEdits")
    public void cleanCache(String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(key).commit();
    }

    /**
     * Item lists are stored as plain JSON strings, so removing the key is enough.
     */
    public void cleanItemsCache(String key) {
        cleanCache(key);
    }

    /**
     * Asks the device for the file list of the fragment's tab and sub-tab and turns each entry
     * into a MediaItem with fromRemote. Returns at once; the result hooks are sent later from
     * TimaApi's callback.
     */
    public void loadRemoteFiles(final MediaListFragment fragment, final LoadFilesActionListener listener) {
        MediaTab tab = fragment.getTab();
        SubMediaTab subTab = fragment.getSubTab();

        listener.notifyPreAction();
        final TimaRequest request = new TimaRequest();
        request.cmd = 0;
        request.type = tab.type;
        request.subType = subTab.type;
        request.from = 0;
        request.count = 10000000;

        TimaLogUtil.d("MediaDataAccess->loadRemoteFiles, type:" + tab.type + ", subType:" + subTab.type);
        TimaApi.getTimaApi().getFileList(request, new ICallbackListener() {
            @Override
            public void onFailure(int code, String error) {
                listener.notifyFailed(error);
                listener.notifyDone();
            }

            @Override
            public void onSuccess(TimaResponse response) {
                TimaLogUtil.d("TimaFileListResponse:" + "value:" + response.value + " /type:" + response.type);
                List<MediaItem> items = new ArrayList<>();
                // A reply of any other type gets only onActionDone, with neither success nor
                // failure; a null or empty file list gives success with an empty list.
                if (response instanceof TimaFileListResponse) {
                    List<TimaFileListResponse.FileInfo> mFileList = ((TimaFileListResponse) response).mFileList;
                    if (mFileList != null && mFileList.size() > 0) {
                        for (TimaFileListResponse.FileInfo fileInfo : mFileList) {
                            items.add(MediaItem.fromRemote(fileInfo));
                        }
                    }

                    listener.notifySucceed(items);
                }
                listener.notifyDone();
            }
        });
    }

    /**
     * Lists files synchronously on the calling thread from two folders: the configured video or
     * photo path and a fixed folder on external storage. When MediaConfig is missing, only
     * onActionFailed is sent, without onPreAction or onActionDone.
     */
    public void loadLocalFiles(final MediaListFragment fragment, final LoadFilesActionListener listener) {
        MediaConfig config = MediaConfig.getInstance();
        if(config == null) {
            listener.notifyFailed("MediaConfig is gone!");
            return;
        }
        SubMediaTab subTab = fragment.getSubTab();
        listener.notifyPreAction();
        String basePath;
        if(subTab.video) {
            basePath = config.getVideoPath();
        } else {
            basePath = config.getPhotoPath();
        }
        TimaLogUtil.d("MediaDataAccess->loadLocalFiles: basePath:" + basePath);
        // 内置文件夹
        final String extPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TimaStar/"
                + "NOVA" + "/"
                + (subTab.video? "videos" : "photos" )
                + "/";

        // Items from basePath come first, then those from extPath.
        List<MediaItem> items = new ArrayList<MediaItem>();
        addLocalFiles(items, basePath, extPath);
        listener.notifySucceed(items);
        listener.notifyDone();
    }

    /**
     * Adds every entry of each folder except .tmp files, which are downloads still in progress;
     * listFiles gives null for a path that is missing or not a folder, and that path is skipped.
     */
    private void addLocalFiles(List<MediaItem> items, String... paths) {
        for (String path : paths) {
            File dir = new File(path);
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Ignore downloading files with suffix .tmp
                    return !name.endsWith(".tmp");
                }
            });
            if (files != null) {
                for (File file : files) {
                    items.add(MediaItem.fromLocal(file));
                }
            }
        }
    }

    /**
     * Runs the downloads on a new thread and returns the Cancelable at once. The batch counts as
     * failed if it was cancelled or any item did not succeed. For example, with three items where
     * the second fails on a network error, the third is still tried, and the result is
     * onActionFailed with two succeeded, one failed and that error text.
     */
    public Cancelable downloadFiles(final List<MediaItem> items, final boolean video, final FilesActionListener listener) {
        final Cancelable cancelable = new Cancelable();
        listener.notifyPreAction(items, cancelable);
        new Thread() {
            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> succeedItems = new ArrayList<>();
                List<MediaItem> failedItems = new ArrayList<>();
                String lastError = null;
                for(int i = 0; i < size; ++i) {
                    MediaItem item = items.get(i);
                    // Checked only between items; a cancel during a download goes through the
                    // Downloader registered below.
                    if(cancelable.canceled) {
                        break;
                    }
                    listener.notifyStep(item, items);
                    // A new Downloader per item, registered so that Cancelable.cancel stops the
                    // one currently running.
                    Downloader downloader = new Downloader();
                    cancelable.setDownloader(downloader);
                    TimaLogUtil.d("Before downloadFile:" + item);

                    String rs = downloadFile(item, downloader, listener, video);
                    TimaLogUtil.d("After downloadFile:" + item + " rs:" + rs);
                    if(rs == null) {
                        succeedItems.add(item);
                    } else {
                        failedItems.add(item);
                        lastError = rs;
                        // A storage-full error stops the batch: the items after it are not tried
                        // and appear in neither list.
                        if(rs.contains("No space")) {
                            break;
                        }
                    }

                }

                // A cancel reports failure even when every item was already downloaded.
                if(cancelable.canceled || succeedItems.size() != items.size()) {
                    // FAIL
                    listener.notifyFailed(failedItems, succeedItems, lastError);
                } else {
                    listener.notifySucceed(succeedItems);
                }

                listener.notifyDone();
            }
        }.start();
        return cancelable;
    }

    /**
     * Blocks the calling thread until the download stops; downloadFiles calls it from its worker
     * thread. Returns null on success, including when the final file already exists, and an error
     * text otherwise.
     */
    public String downloadFile(final MediaItem item, final Downloader downloader, final FilesActionListener listener, final boolean video) {
        MediaConfig config = MediaConfig.getInstance();
        if(config == null) {
            return "MediaConfig is gone!";
        }

        // Result slot filled in onStop; the same array is the lock and the wait object.
        final String[] rs = new String[1];
        // Set under the lock when onStop comes, so a download that ends before the wait below is
        // not waited for.
        final boolean[] stopped = new boolean[1];

        // Final path of the item in the video or photo folder; the download itself goes to this
        // path plus .tmp, which loadLocalFiles skips.
        String localPath = MediaUtils.buildLocalPath(
                video ? config.getVideoPath() : config.getPhotoPath(), item);
        final File savedFile = new File(localPath);

        String error = null;
        // An existing final file counts as done, and no request is sent.
        if (savedFile.exists()) {
            // already exists
        } else if(TextUtils.isEmpty(item.url)) {
            error = context.getString(R.string.unknown_error);
        } else {
            // A .tmp file left by an earlier interrupted attempt is resumed, because Downloader
            // sends a Range header when the file exists.
            final File cacheFile = new File(localPath + ".tmp");
            downloader.setup(item.url, cacheFile, new Downloader.DownloaderListener() {
                // Outcome passed to the waiting thread in onStop; it is null only if no response
                // came and no error was reported, or after a successful rename.
                String lastError = null;
                @Override
                public void onError(String errorInfo) {
                    TimaLogUtil.d("MediaDataAccess->downloadFile->onError:" + errorInfo);
                    lastError = errorInfo;
                }

                @Override
                public void onProgress(long downloaded, long total) {
                    // Drops progress after a cancel, since stop clears the call while the copy may
                    // still be reporting.
                    if(!downloader.isStopped()) {
                        listener.notifySubStep(downloaded, total);
                    }
                }

                @Override
                public void onStart() {
                    // Assumes failure as soon as a response arrives, so a reply that ends without
                    // onSuccess or onError still reports an error.
                    lastError = context.getString(R.string.unknown_error);
                }


                @Override
                public void onSuccess(String url, File file) {
                    // Moves the finished .tmp file to its final name, and on success tells the
                    // media store about the new file.
                    if(file.renameTo(savedFile)) {
                        lastError = null;
                        MediaUtils.updateMediaStorage(context, savedFile);
                    } else {
                        lastError = context.getString(R.string.media_cache_file_failed);
                    }
                }

                @Override
                public void onStop() {
                    // onStop is the last callback of every download, so the waiting thread is
                    // released here.
                    rs[0] = lastError;
                    synchronized (rs) {
                        stopped[0] = true;
                        rs.notifyAll();
                    }
                }

            });
            // start only enqueues the request; the loop below waits for onStop from the OkHttp
            // thread.
            downloader.start();
            synchronized (rs) {
                try {
                    // Looping on the flag also absorbs spurious wakeups from wait.
                    while (!stopped[0]) {
                        rs.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            error = rs[0];
        }
        return error;
    }

    /**
     * Sends a delete command and blocks for up to TIMEOUT_MS for the reply. Returns 1 on success,
     * -1 on failure, and 0 when no reply came in time or the wait was interrupted.
     */
    public int deleteFile(String fileName, int type) {
        final int rs[] = new int[1];
        TimaRequest req = new TimaRequest();
        req.param = fileName;
        req.type = type;

        TimaApi.getTimaApi().deleteFile(req, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse tr) {
                rs[0] = 1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }

            @Override
            public void onFailure(int code, String error) {
                rs[0] = -1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }
        });

        synchronized (rs) {
            try {
                // A reply that came before this point has already set the result.
                if (rs[0] == 0) {
                    rs.wait(TIMEOUT_MS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return rs[0];
    }

    /**
     * Same batch pattern as downloadFiles: local items are deleted by the path in item.url, remote
     * ones by remotePath with the given type. An item whose call returns 0 goes into neither list,
     * so the batch reports failure; failures here carry no message.
     */
    public Cancelable deleteFiles(final int type, final boolean isLocal, final List<MediaItem> items, final FilesActionListener listener) {
        final Cancelable cancelable = new Cancelable();
        listener.notifyPreAction(items, cancelable);
        new Thread() {
            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> succeedItems = new ArrayList<>();
                List<MediaItem> failedItems = new ArrayList<>();
                for(int i = 0; i < size; ++i) {
                    MediaItem item = items.get(i);
                    if(cancelable.canceled) {
                        break;
                    }
                    listener.notifyStep(item, items);
                    int rs;
                    if(isLocal) {
                        rs = deleteLocalFile(item.url);
                    } else {
                        rs = deleteFile(item.remotePath, type);
                    }
                    if(rs == -1) {
                        failedItems.add(item);
                    } else if(rs ==1) {
                        succeedItems.add(item);
                    }
                }

                if(cancelable.canceled || succeedItems.size() != items.size()) {
                    // FAIL
                    listener.notifyFailed(failedItems, succeedItems, null);
                } else {
                    listener.notifySucceed(succeedItems);
                }

                listener.notifyDone();
            }
        }.start();
        return cancelable;
    }

    /**
     * A file that does not exist counts as deleted; -1 only when an existing file could not be
     * removed.
     */
    public int deleteLocalFile(String fileName) {
        final File file = new File(fileName);
        if(file.exists() && !file.delete()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Unlocks each item by its remotePath, one blocking command at a time, with the same result
     * rules as deleteFiles.
     */
    public Cancelable unlockFiles(final MediaListFragment fragment, final List<MediaItem> items, final FilesActionListener listener) {
        final Cancelable cancelable = new Cancelable();
        listener.notifyPreAction(items, cancelable);
        new Thread() {
            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> succeedItems = new ArrayList<>();
                List<MediaItem> failedItems = new ArrayList<>();
                for(int i = 0; i < size; ++i) {
                    MediaItem item = items.get(i);
                    if(cancelable.canceled) {
                        break;
                    }
                    listener.notifyStep(item, items);
                    int rs = unlockFile(item.remotePath);
                    if(rs == -1) {
                        failedItems.add(item);
                    } else if(rs ==1) {
                        succeedItems.add(item);
                    }
                }

                if(cancelable.canceled || succeedItems.size() != items.size()) {
                    // FAIL
                    listener.notifyFailed(failedItems, succeedItems, null);
                } else {
                    listener.notifySucceed(succeedItems);
                }

                listener.notifyDone();
            }
        }.start();
        return cancelable;
    }

    /**
     * Blocks like deleteFile and returns 1 on success, -1 on failure, or 0 when no reply comes
     * within TIMEOUT_MS.
     */
    public int unlockFile(String fileName) {
        final int rs[] = new int[1];
        TimaRequest req = new TimaRequest();
        req.param = fileName;

        TimaApi.getTimaApi().unlockFile(req, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse tr) {
                rs[0] = 1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }

            @Override
            public void onFailure(int code, String error) {
                rs[0] = -1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }
        });

        synchronized (rs) {
            try {
                // A reply that came before this point has already set the result.
                if (rs[0] == 0) {
                    rs.wait(TIMEOUT_MS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return rs[0];
    }

    /**
     * Locks each item by its name rather than its remotePath; otherwise it follows the same batch
     * pattern as unlockFiles.
     */
    public Cancelable lockFiles(final List<MediaItem> items, final FilesActionListener listener) {
        final Cancelable cancelable = new Cancelable();
        listener.notifyPreAction(items, cancelable);
        new Thread() {
            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> succeedItems = new ArrayList<>();
                List<MediaItem> failedItems = new ArrayList<>();
                for(int i = 0; i < size; ++i) {
                    MediaItem item = items.get(i);
                    if(cancelable.canceled) {
                        break;
                    }
                    listener.notifyStep(item, items);
                    int rs = lockFile(item.name);
                    if(rs == -1) {
                        failedItems.add(item);
                    } else if(rs ==1) {
                        succeedItems.add(item);
                    }
                }

                if(cancelable.canceled || succeedItems.size() != items.size()) {
                    // FAIL
                    listener.notifyFailed(failedItems, succeedItems, null);
                } else {
                    listener.notifySucceed(succeedItems);
                }

                listener.notifyDone();
            }
        }.start();
        return cancelable;
    }

    /**
     * Blocks like unlockFile and returns 1 on success, -1 on failure, or 0 when the reply does not
     * arrive within TIMEOUT_MS.
     */
    public int lockFile(String fileName) {
        final int[] rs = new int[1];
        TimaRequest request = new TimaRequest();
        request.param = fileName;
        TimaApi.getTimaApi().lockFile(request, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse tr) {
                rs[0] = 1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }

            @Override
            public void onFailure(int code, String error) {
                rs[0] = -1;
                synchronized (rs) {
                    rs.notifyAll();
                }
            }
        });

        synchronized (rs) {
            try {
                // A reply that came before this point has already set the result.
                if (rs[0] == 0) {
                    rs.wait(TIMEOUT_MS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return rs[0];
    }
}
