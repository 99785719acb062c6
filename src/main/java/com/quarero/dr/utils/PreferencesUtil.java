/*
 * Works with two stores. Instance methods wrap this app's private "CarNet" preferences through a
 * lazily created singleton, and each put commits synchronously. Static methods reach the
 * "carnetMain" preferences of another installed package through a package context, to handle push
 * messages, the user name and the user id. When that package cannot be found, the static writes do
 * nothing and the reads return empty values. Push messages are kept as one JSON array string under
 * "push", newest first.
 */
package com.quarero.dr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PreferencesUtil {
    private static final String TAG = PreferencesUtil.class.getSimpleName();
    private static final String PREFERENCES_NAME = "CarNet";
    /**
     * volatile lets the double-checked locking in getInstance see a fully constructed instance.
     */
    private static volatile PreferencesUtil instance;
    private static Type pushMessageType = new TypeToken<List<String>>() {
    }.getType();
    private static Gson gson = new GsonBuilder().create();
    private SharedPreferences preferences;

    private PreferencesUtil(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The package context is looked up on every call. The result is null when the package is not
     * found, after the stack trace is printed, and each caller checks for that.
     */
    private static SharedPreferences getMainPreferences(Context context) {
        SharedPreferences sp = null;
        try {
            Context c = context.createPackageContext("com.quarero.carnet.m.main",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            sp = c.getSharedPreferences("carnetMain", Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sp;
    }

    /**
     * 删除消息
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearPushMessage(Context context) {
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            // The key is cleared by writing "" rather than removing it; getPushMessage then parses
            // "" to null and returns an empty list.
            sp.edit().putString("push", "").commit();
        }
    }

    /**
     * 清空用户ID
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearUserId(Context context) {
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            sp.edit().putString("user_id", "").commit();
        }
    }

    /**
     * 清空用户名
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearUserName(Context context) {
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            sp.edit().putString("userName", "").commit();
        }
    }

    /**
     * 获取preference实例
     * @return preference实例
     */
    public static PreferencesUtil getInstance(Context context) {
        // Only the first caller's context is used, to open the preferences; contexts passed on
        // later calls are ignored.
        if (instance == null) {
            synchronized (PreferencesUtil.class) {
                if (instance == null) {
                    instance = new PreferencesUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取推送消息
     */
    public static List<String> getPushMessage(Context context) {
        List<String> pushes = null;
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            String msg = sp.getString("push", "");
            // Gson returns null for an empty string, which the null check below turns into an
            // empty list.
            pushes = gson.fromJson(msg, pushMessageType);
        }
        // A new mutable list is returned, so savePushMessage can add to it directly.
        if (pushes == null) {
            return new ArrayList<>();
        }
        return pushes;
    }

    /**
     * 获取登录的用户名
     */
    public static String getUserName(Context context) {
        SharedPreferences sp = getMainPreferences(context);
        return sp != null ? sp.getString("userName", "") : "";
    }

    /**
     * 保存消息
     */
    public static void savePushMessage(Context context, String message) {
        // Read, prepend, write back: stored ["b","a"] plus "c" becomes ["c","b","a"].
        List<String> pushes = getPushMessage(context);
        pushes.add(0, message);
        updatePushMessage(context, pushes);
    }

    /**
     * 保存登陆的用户名
     */
    public static void saveUserName(Context context, String name) {
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            sp.edit().putString("userName", name).commit();
        }
    }

    /**
     * 更新消息
     */
    public static void updatePushMessage(Context context, List<String> pushes) {
        String dataset = gson.toJson(pushes);
        SharedPreferences sp = getMainPreferences(context);
        if (sp != null) {
            sp.edit().putString("push", dataset).commit();
        }
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public float getFloat(String key) {
        // A missing key defaults to 0.6f, unlike the other one-argument getters, which default to
        // 0, false or "".
        return preferences.getFloat(key,0.6f);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes on the calling thread and returns a success flag, which is discarded here
        // and in the other put methods.
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
