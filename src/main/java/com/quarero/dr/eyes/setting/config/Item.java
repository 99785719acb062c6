package com.quarero.dr.eyes.setting.config;

/**
 * One option of a setting: the device value and the text shown for it.
 */
public class Item {
    public String id;
    public String text;

    /**
     * Neither value is checked, and null is kept as given.
     */
    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
