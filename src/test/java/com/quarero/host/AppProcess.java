package com.quarero.host;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.library.adapter.DeviceFactory;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * A new app process: Robolectric keeps one class loader for many tests, so the static state that a
 * real process would start without is put back to its initial values before each start.
 */
final class AppProcess {
    /** Static singletons and caches a fresh process does not have yet: class, field. */
    private static final String[][] SINGLETONS = {
            {"com.quarero.dr.library.network.NetworkMgr", "instance"},
            {"com.quarero.dr.library.framework.api.TimaSettings", "instance"},
            {"com.quarero.dr.library.framework.api.TimaApi", "instance"},
            {"com.quarero.dr.library.manager.HttpGetProfileV3", "instance"},
            {"com.quarero.dr.library.adapter.DeviceFactory", "instance"},
            {"com.quarero.dr.eyes.setting.proxy.SettingProxy", "instance"},
            {"com.quarero.dr.eyes.medialist.config.MediaConfig", "instance"},
            {"com.quarero.dr.eyes.medialist.dao.MediaDataAccess", "instance"},
            {"com.quarero.dr.eyes.medialist.config.HotStatus", "items"},
            {"com.quarero.dr.utils.PreferencesUtil", "instance"},
            {"com.quarero.dr.utils.WifiUtils", "instance"},
            {"com.quarero.dr.utils.ToastUtil", "currentToast"},
            {"com.quarero.helper.App", "app"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "sInstance"},
            {"com.blankj.utilcode.utils.Utils", "context"},
            {"com.bumptech.glide.Glide", "glide"},
    };
    /** Static flags that start false. */
    private static final String[][] FLAGS = {
            {"com.quarero.helper.PluginHelper", "lazyInit"},
            {"com.quarero.helper.PluginHelper", "switchDevice"},
            {"com.quarero.helper.PluginHelper", "openLiveVideo"},
            {"com.quarero.helper.PluginHelper", "mRequestJumpConnect"},
            {"com.quarero.dr.eyes.medialist.config.HotStatus", "local"},
            {"com.quarero.dr.eyes.medialist.config.HotStatus", "keepCache"},
    };

    private AppProcess() {
    }

    /**
     * Run before each phone boots so the app starts with no state left from the last test.
     */
    static void reset() throws Exception {
        // Must come first, while DeviceFactory still holds the engine to stop.
        stopThreads();
        for (String[] entry : SINGLETONS) {
            // Nulled so the next getter builds a new instance.
            ReflectionHelpers.setStaticField(Class.forName(entry[0]), entry[1], null);
        }
        for (String[] entry : FLAGS) {
            ReflectionHelpers.setStaticField(Class.forName(entry[0]), entry[1], false);
        }
        // Reset to 0 like a fresh process.
        ReflectionHelpers.setStaticField(Class.forName("com.quarero.dr.utils.TimaUtil"), "lastClickTime", 0L);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(
                Class.forName("com.quarero.dr.eyes.medialist.config.HotStatus"), "loadedMap")).clear();
        MediaListActivity.GROUP_VISIBLE_MAP.clear();
        // Drops Glide's manager for the old application.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    /**
     * Android's runtime lets reflection call a public method of a class that is not public (as
     * EventBus does for PluginHelper's anonymous subscriber); the JVM does not, so the host opens
     * the subscriber methods registered at start.
     */
    static void allowSubscriberCalls() {
        // Only subscribers already registered are opened, so this must run after the app has
        // registered them.
        Map<?, ?> subscriptions = ReflectionHelpers.getField(EventBus.getDefault(), "subscriptionsByEventType");
        for (Object list : subscriptions.values()) {
            for (Object subscription : (List<?>) list) {
                Object subscriberMethod = ReflectionHelpers.getField(subscription, "subscriberMethod");
                ((Method) ReflectionHelpers.getField(subscriberMethod, "method")).setAccessible(true);
            }
        }
    }

    /** Stops the worker thread of the previous process's HTTP engine. */
    static void stopThreads() {
        // Reads the field directly; null means no earlier process has an engine to stop.
        if (ReflectionHelpers.getStaticField(DeviceFactory.class, "instance") != null) {
            DeviceFactory.getInstance().getEngine().uninit();
        }
    }
}
