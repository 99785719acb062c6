/*
 * Holds ijkplayer option sets grouped by category. Each category maps an option name to its value
 * as a string. Two factory methods build a general preset and a low-latency live preset. The
 * accessors return the stored inner maps, so callers can read or change options before they are
 * applied.
 */
package com.quarero.lib.ijkplayer;

import java.util.HashMap;

public class CustomConfig {

    /**
     * Keys of the outer map. Neither preset fills OPT_CATEGORY_SWS, and no accessor exists for it.
     */
    public static final String OPT_CATEGORY_FORMAT = "OPT_CATEGORY_FORMAT";
    public static final String OPT_CATEGORY_CODEC = "OPT_CATEGORY_CODEC";
    public static final String OPT_CATEGORY_SWS = "OPT_CATEGORY_SWS";
    public static final String OPT_CATEGORY_PLAYER = "OPT_CATEGORY_PLAYER";
    //  play settings
    public HashMap<String, HashMap<String, String>> config = new HashMap<>();

    /**
     * Each inner map is put into config before it is filled. This works because config holds
     * references to those maps, so the later puts show up through config.
     */
    public static CustomConfig defaultCommonConfig() {
        CustomConfig customConfig = new CustomConfig();
        HashMap<String, String> player = new HashMap<>();
        HashMap<String, String> codec = new HashMap<>();
        HashMap<String, String> format = new HashMap<>();

        customConfig.config.put(CustomConfig.OPT_CATEGORY_PLAYER, player);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_CODEC, codec);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_FORMAT, format);
        player.put("start-on-prepared", "0");
        codec.put("skip_loop_filter", "0");
        codec.put("skip_frame", "0");
        format.put("http-detect-range-support", "0");
        format.put("reconnect_streamed", "1");
        format.put("reconnect_delay_max", "1");
        format.put("icy", "0");
        return customConfig;
    }

    /**
     * Low-latency settings: no packet buffering, an unbounded buffer, frame dropping, and cached
     * duration capped at 2000. The "an" option turns off audio.
     */
    public static CustomConfig defaultLiveConfig() {
        CustomConfig customConfig = new CustomConfig();
        HashMap<String, String> player = new HashMap<>();
        HashMap<String, String> format = new HashMap<>();
        HashMap<String, String> codec = new HashMap<>();

        customConfig.config.put(CustomConfig.OPT_CATEGORY_PLAYER, player);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_FORMAT, format);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_CODEC, codec);
        player.put("packet-buffering", "0");
        player.put("infbuf", "1");
        player.put("an", "1");
        player.put("framedrop", "1");
        player.put("live-optimize", "1");
        player.put("max-read-error", "1");
        player.put("max-cached-duration", "2000");
        codec.put("tune", "zerolatency");
        codec.put("preset", "ultrafast");
        format.put("flush_packets", "1");
        format.put("reconnect_streamed", "1");
        format.put("reconnect", "1");
        format.put("reconnect_delay_max", "100");
        format.put("analyzeduration", "1000000");
        return customConfig;
    }

    /**
     * Returns the map stored in config, or null for a CustomConfig made with new that was never
     * filled.
     */
    public HashMap<String, String> codec() {
        return config.get(OPT_CATEGORY_CODEC);
    }

    public HashMap<String, String> format() {
        return config.get(OPT_CATEGORY_FORMAT);
    }

    public HashMap<String, String> player() {
        return config.get(OPT_CATEGORY_PLAYER);
    }

}
