/*
 * Names one top-level tab in a media list, with a type value and its sub-tabs.
 */
package com.quarero.dr.eyes.medialist.config;

import java.util.List;

public class MediaTab {
    public String name;
    public int type;
    public List<SubMediaTab> subs;

    private MediaTab(String name, int type, List<SubMediaTab> subs) {
        this.name = name;
        this.type = type;
        // The sub-tab list is kept by reference, so items the caller adds later appear in this
        // tab.
        this.subs = subs;
    }

    public static MediaTab create(String name, int type, List<SubMediaTab> subs) {
        return new MediaTab(name, type, subs);
    }

    public SubMediaTab getSub(int i) {
        return this.subs.get(i);
    }
}
