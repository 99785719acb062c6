/*
 * Describes one sub-tab: its name, its type, whether it lists videos or photos, its allowed
 * actions, and whether its files are local.
 */
package com.quarero.dr.eyes.medialist.config;

public class SubMediaTab {
    public MediaAction action;
    public boolean local;
    public String name;
    public int type;
    public boolean video;

    private SubMediaTab(String name, int type, boolean video, MediaAction mediaAction, boolean local) {
        this.name = name;
        this.type = type;
        this.video = video;
        this.action = mediaAction;
        this.local = local;
    }

    public static SubMediaTab create(String name, int type, boolean video, MediaAction mediaAction, boolean local) {
        return new SubMediaTab(name, type, video, mediaAction, local);
    }

    /**
     * createPhoto and createVideo always set local to false for remote sub-tabs; local sub-tabs go
     * through create with local set to true.
     */
    public static SubMediaTab createPhoto(String name, int type, MediaAction mediaAction) {
        return new SubMediaTab(name, type, false, mediaAction, false);
    }

    public static SubMediaTab createVideo(String name, int type, MediaAction mediaAction) {
        return new SubMediaTab(name, type, true, mediaAction, false);
    }
}
