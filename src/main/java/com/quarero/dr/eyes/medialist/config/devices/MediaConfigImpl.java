/*
 * Supplies the device-specific remote tabs: normal videos, event videos and photos, in that order,
 * each with one sub-tab for the default camera. The tab index getters return the list positions of
 * the normal video tab and the photo tab. They must change if the order in onCreateTabs changes.
 */
package com.quarero.dr.eyes.medialist.config.devices;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.MediaAction;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.config.MediaTab;
import com.quarero.dr.eyes.medialist.config.MediaTabs;
import com.quarero.dr.eyes.medialist.config.SubMediaTab;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.helper.App;

import java.util.ArrayList;
import java.util.List;

public class MediaConfigImpl extends MediaConfig {
    @Override
    public int getPhotoTabIdx() {
        // Position 2 is the photo tab, which onCreateTabs adds last.
        return 2;
    }

    @Override
    public int getVideoTabIdx() {
        // Position 0 is the normal video tab, which onCreateTabs adds first.
        return 0;
    }

    @Override
    public void onCreateTabs(MediaTabs mediaTabs) {
        List<MediaTab> tabs = new ArrayList<>();
        // The list is handed to mediaTabs before it is filled; tabs added afterwards still appear
        // because MediaTabs keeps the reference.
        mediaTabs.setTabs(tabs);
        List<SubMediaTab> subTabs = new ArrayList<>();
        tabs.add(MediaTab.create(App.app.getString(R.string.media_video_normal), TimaRequest.FILE_TYPE_GENERAL, subTabs));
        // Normal videos allow delete and download.
        subTabs.add(SubMediaTab.createVideo(App.app.getString(R.string.media_default_camera), 0, new MediaAction(MediaAction.DELETE | MediaAction.DOWNLOAD)));
        subTabs = new ArrayList<>();
        tabs.add(MediaTab.create(App.app.getString(R.string.media_video_event), TimaRequest.FILE_TYPE_EVENT, subTabs));
        // Event videos allow download only, so they cannot be deleted from the list.
        subTabs.add(SubMediaTab.createVideo(App.app.getString(R.string.media_default_camera), 0, new MediaAction(MediaAction.DOWNLOAD)));
        subTabs = new ArrayList<>();
        // Tab type FILE_TYPE_PICTURE (3) differs from its list position 2, so type and index are not
        // interchangeable.
        tabs.add(MediaTab.create(App.app.getString(R.string.media_photo), TimaRequest.FILE_TYPE_PICTURE, subTabs));
        subTabs.add(SubMediaTab.createPhoto(App.app.getString(R.string.media_default_camera), 0, new MediaAction(MediaAction.DELETE | MediaAction.DOWNLOAD)));
    }
}
