package com.quarero.lib.ijkplayer;

import android.app.Activity;

/**
 * The player of TimaPlayerActivity; everything is in TimaPlayer.
 */
public class TimaPlayerNew extends TimaPlayer {

    /**
     * Adds nothing of its own; the activity goes straight to TimaPlayer.
     */
    public TimaPlayerNew(Activity activity) {
        super(activity);
    }
}
