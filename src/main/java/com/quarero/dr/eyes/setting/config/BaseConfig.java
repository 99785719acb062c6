/*
 * Holds settings option tables: each key maps to an ordered list of Item entries, each pairing an
 * id with display text. The lookups convert between id, text and position within one key's list.
 * Matching ignores case and the first match wins, so a later duplicate is never found. A missing
 * key or value gives null or -1.
 */
package com.quarero.dr.eyes.setting.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseConfig {
    /**
     * Public and mutable; DefaultConfig.mix and the put methods replace whole lists in it.
     */
    public HashMap<String, List<Item>> configs = new HashMap<>();

    /**
     * Appends to the key's list, creating it on first use; duplicates are kept in insertion order.
     */
    public void addItem(String key, String id, String name) {
        Item item = new Item(id, name);

        List<Item> list = configs.get(key);
        if (list == null) {
            list = new ArrayList<>();
            configs.put(key, list);
        }

        list.add(item);
    }

    /**
     * Expects key to be present in configs. Returns a new list of ids in table order.
     */
    public List<String> getIds(String key) {
        List<Item> items = configs.get(key);
        List<String> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id);
        }

        return ids;
    }

    /**
     * Returns the stored list itself, so changes to it alter this config.
     */
    public List<Item> getItem(String key) {
        return configs.get(key);
    }

    public List<String> getTexts(String key) {
        List<Item> items = configs.get(key);
        List<String> texts = new ArrayList<>();
        for (Item item : items) {
            texts.add(item.text);
        }

        return texts;
    }

    /**
     * E.g. with key "gsensor" holding [("0","Off"),("1","On")], idToText("gsensor","1") gives
     * "On". An unknown id gives null.
     */
    public String idToText(String key, String id) {
        if (key == null || id == null)
            return null;

        List<Item> items = configs.get(key);
        if (items == null)
            return null;

        for (Item item : items) {
            if (id.equalsIgnoreCase(item.id))
                return item.text;
        }

        return null;
    }

    /**
     * Position of the first id match, compared ignoring case; for the same table,
     * indexId("gsensor","1") is 1 and an unknown id is -1.
     */
    public int indexId(String key, String id) {
        if (key == null || id == null)
            return -1;

        List<Item> items = configs.get(key);
        int index = -1;
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                Item item = items.get(i);
                if (id.equalsIgnoreCase(item.id)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Same as indexId but matches on display text, so indexText("gsensor","on") is 1 in that
     * table.
     */
    public int indexText(String key, String text) {
        if (key == null || text == null)
            return -1;

        List<Item> items = configs.get(key);
        int index = -1;
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                Item item = items.get(i);
                if (text.equalsIgnoreCase(item.text)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Replaces any existing list for wrapper.key instead of appending to it.
     */
    public void putItemWrapper(ItemWrapper wrapper) {
        configs.put(wrapper.key, wrapper.item);
    }

    public void putItems(String key, List<Item> items) {
        configs.put(key, items);
    }

    /**
     * Inverse of idToText: textToId("gsensor","OFF") gives "0" because case is ignored.
     */
    public String textToId(String key, String text) {
        if (key == null || text == null)
            return null;

        List<Item> items = configs.get(key);
        if (items == null)
            return null;

        for (Item item : items) {
            if (text.equalsIgnoreCase(item.text))
                return item.id;
        }

        return null;
    }
}
