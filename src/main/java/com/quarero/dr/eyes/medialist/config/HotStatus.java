/*
 * Holds process-wide static state shared between screens: a media item list with a selected
 * position and a local flag, a keep-cache flag, and a set of paths marked as loaded. Every
 * accessor synchronizes on the class, so reads and writes from different threads do not
 * interleave.
 */
package com.quarero.dr.eyes.medialist.config;

import com.quarero.dr.eyes.medialist.beans.MediaItem;

import java.util.HashMap;
import java.util.List;

public class HotStatus {
    private static List<MediaItem> items;
    private static int pos;
    private static boolean local;
    private static boolean keepCache = false;
    private static HashMap<String, Boolean> loadedMap = new HashMap<>();

    public synchronized static List<MediaItem> getItems() {
        return items;
    }

    public synchronized static int getPos() {
        return pos;
    }

    public synchronized static boolean isKeepCache() {
        return keepCache;
    }

    /**
     * A path that was never marked, or was unmarked, reads as not loaded.
     */
    public synchronized static boolean isLoaded(String path) {
        Boolean loaded = loadedMap.get(path);
        return loaded != null && loaded;
    }

    public synchronized static boolean isLocal() {
        return local;
    }

    public synchronized static void markLoaded(String path) {
        loadedMap.put(path, true);
    }

    public synchronized static void setKeepCache(boolean keep) {
        keepCache = keep;
    }

    public synchronized static void setLocal(boolean localMedia) {
        local = localMedia;
    }

    /**
     * The list is stored by reference, so later changes to it are seen through getItems. All three
     * values are replaced in one synchronized call.
     */
    public synchronized static void setSwapData(List<MediaItem> list, int position, boolean localMedia) {
        items = list;
        pos = position;
        local = localMedia;
    }

    public static synchronized void unmarkLoaded(String path) {
        loadedMap.remove(path);
    }

    public static synchronized void unmarkLoadedAll() {
        loadedMap.clear();
    }
}
