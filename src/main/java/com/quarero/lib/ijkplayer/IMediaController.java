/*
 * A contract for a media controller overlay: show, hide, anchor and enable, plus showOnce for a
 * given view.
 */
package com.quarero.lib.ijkplayer;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show();

    void show(int timeout);

    public void showOnce(View view);

}
