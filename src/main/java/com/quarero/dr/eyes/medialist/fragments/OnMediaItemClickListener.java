package com.quarero.dr.eyes.medialist.fragments;

import com.quarero.dr.eyes.medialist.beans.MediaItem;

/**
 * {@link MediaItem} click or long click interface
 */
public interface OnMediaItemClickListener {
    /**
     * handle item click event
     * @param item the media item that is clicked
     * @param position position of the item
     */
    void onItemClick(MediaItem item, int position);

    /**
     * handle item long click event
     * @param item the media item that is long clicked
     * @param position position of the item
     */
    void onItemLongClick(MediaItem item, int position);
}
