/*
 * A callback pair that a player invokes when its next or previous control is pressed.
 */
package com.quarero.lib.ijkplayer;

public interface PlayerActionListener {
    void onNextClicked();

    void onPreviousClicked();
}
