/*
 * Holds the ordered list of top-level tabs and reaches into each tab's sub-tabs by index.
 */
package com.quarero.dr.eyes.medialist.config;

import java.util.ArrayList;
import java.util.List;

public class MediaTabs {
    private List<MediaTab> tabs;

    public int getSize() {
        return this.tabs.size();
    }

    public int getSubSize(int i) {
        return this.tabs.get(i).subs.size();
    }

    public SubMediaTab getSubTab(int tabIndex, int subIndex) {
        return this.tabs.get(tabIndex).subs.get(subIndex);
    }

    /**
     * The returned lists are the stored ones, so adding to them changes these tabs.
     */
    public List<SubMediaTab> getSubTabs(int i) {
        return this.tabs.get(i).subs;
    }

    public MediaTab getTab(int i) {
        return this.tabs.get(i);
    }

    public List<MediaTab> getTabs() {
        return this.tabs;
    }

    public void setTabs(List<MediaTab> list) {
        // A null list becomes an empty one, so getSize returns 0 instead of failing.
        if (list == null) {
            list = new ArrayList<>();
        }
        this.tabs = list;
    }
}
