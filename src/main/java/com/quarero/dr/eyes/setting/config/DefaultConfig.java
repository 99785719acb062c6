/*
 * Builds the default option tables from the app asset settings.json, a JSON array of key/item-list
 * objects parsed with Gson. mix then overlays another config onto these defaults, key by key.
 */
package com.quarero.dr.eyes.setting.config;

import android.content.Context;

import com.blankj.utilcode.utils.CloseUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class DefaultConfig extends BaseConfig {
    private static final String SETTINGS_FILE_NAME = "settings.json";

    /**
     * Never throws: failing to open the asset, malformed JSON or an empty file (Gson then yields
     * null, and the loop throws) is printed and caught. Parsing finishes before any entry is
     * stored, so the result holds either all entries from the file or none.
     */
    public static DefaultConfig load(Context context) {
        DefaultConfig config = new DefaultConfig();
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<ItemWrapper>>() {
        }.getType();
        InputStreamReader source = null;
        try {
            source = new InputStreamReader(
                    context.getResources().getAssets().open(SETTINGS_FILE_NAME));
            List<ItemWrapper> itemList = gson.fromJson(source, type);
            // A later object with the same key replaces the earlier list.
            for (ItemWrapper wrapper : itemList)
                config.putItems(wrapper.key, wrapper.item);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeIO(source);
        }

        return config;
    }

    /**
     * Whole lists are replaced per key, not merged. If the defaults hold "gsensor" and "timestamp"
     * and the dynamic config holds only "gsensor", the result has the dynamic "gsensor" list and
     * the default "timestamp" list.
     */
    public void mix(DynamicConfig dynamicConfig) {
        configs.putAll(dynamicConfig.configs);
    }
}
