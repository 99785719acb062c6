/*
 * Builds list entries for media files, either from a file on local storage or from a remote
 * file-list record. It then tags each entry in place as a section header or a content row for a
 * grouped list. Entries sort newest first by their time value.
 */
package com.quarero.dr.eyes.medialist.beans;

import com.quarero.dr.library.framework.response.TimaFileListResponse;
import com.quarero.dr.utils.MediaUtils;

import java.io.File;

/**
 * Fields are public and mutable, and any field a factory leaves unset keeps its Java default. A
 * local item therefore has a null remotePath and duration, and its camId stays -1.
 */
public class MediaItem implements Comparable<MediaItem> {
    public boolean checked;
    public String duration;
    public boolean header;
    public String name;
    public int progress;
    public String remotePath;
    public int sectionPos;
    public String showTime;
    public long size;
    public String sizeStr;
    public String thumbnail;
    public long time;
    public String url;
    public int camId = -1;

    public static MediaItem fromLocal(File file) {
        MediaItem mediaItem = null;
        if (file != null) {
            mediaItem = new MediaItem();

            String fileName = file.getName();
            String[] split = MediaUtils.parseNameAndTime(fileName);
            String timeStr = "";
            String name;
            // When the file name cannot be split into a time and a name, the whole file name
            // becomes the name and timeStr stays empty.
            if (split != null && split.length == 2) {
                timeStr = split[0];
                name = split[1];
            } else {
                name = fileName;
            }
            mediaItem.name = name;
            try {
                // An empty or non-numeric time string throws NumberFormatException here. It is
                // caught, so time stays 0 and the item sorts after every item with a positive
                // time.
                mediaItem.time = Long.parseLong(timeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaItem.url = file.getAbsolutePath();
            mediaItem.size = file.length();

            // The local file path also serves as the thumbnail source.
            mediaItem.thumbnail = mediaItem.url;
        }
        return mediaItem;
    }

    public static MediaItem fromRemote(TimaFileListResponse.FileInfo fileInfo) {
        MediaItem mediaItem = null;
        if (fileInfo != null) {
            mediaItem = new MediaItem();
            mediaItem.name = fileInfo.name;
            mediaItem.remotePath = fileInfo.path;
            mediaItem.url = fileInfo.url;
            mediaItem.size = fileInfo.size;
            mediaItem.duration = fileInfo.duration;
            mediaItem.time = MediaUtils.parseStringTime(fileInfo.time);
            mediaItem.thumbnail = fileInfo.thumbUrl;
            mediaItem.camId = fileInfo.camId;
        }
        return mediaItem;
    }

    /**
     * Both tagging methods change this item in place and return it, so one object is either a
     * header or a content row, never both.
     */
    public MediaItem asContentItem(String showTime, int sectionPos) {
        this.showTime = showTime;
        this.header = false;
        this.sectionPos = sectionPos;
        return this;
    }

    public MediaItem asHeaderItem(String showTime, int sectionPos) {
        this.showTime = showTime;
        this.sectionPos = sectionPos;
        this.header = true;
        return this;
    }

    @Override
    public int compareTo(MediaItem mediaItem) {
        // Sorts in descending order by time: with this.time 200 and another item's time 100 the
        // result is -1, so the newer item comes first.
        return this.time == mediaItem.time ? 0 : this.time - mediaItem.time > 0 ? -1 : 1;
    }
}
