/*
 * Shows and hides a top and a bottom overlay view for the ijkplayer media controller interface,
 * but only while landscape is set; the remaining interface methods do nothing.
 */
package com.quarero.dr.eyes.play;

import android.view.View;
import android.widget.MediaController;

import com.quarero.lib.ijkplayer.IMediaController;

public class LiveController implements IMediaController {
    private View topView = null;
    private View bottomView = null;
    /**
     * Starts true, so the first call that has any effect is hide.
     */
    private boolean isShow = true;
    private boolean landOrientation = false;

    public LiveController(View top, View bottom) {
        topView = top;
        bottomView = bottom;
    }

    @Override
    public void hide() {
        // In portrait both hide and show leave the views and isShow unchanged.
        if (isShow && landOrientation) {
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            isShow = false;
        }
    }

    @Override
    public boolean isShowing() {
        return isShow;
    }

    @Override
    public void setAnchorView(View view) {}

    @Override
    public void setEnabled(boolean enabled) {}

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {}

    @Override
    public void show(int timeout) {}

    @Override
    public void show() {
        if (!isShow && landOrientation) {
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

    @Override
    public void showOnce(View view) {}
    /**
     * Only records the orientation; it does not change view visibility itself.
     */
    public void setLandOrientation(boolean landOrientation) {this.landOrientation = landOrientation;}
}
