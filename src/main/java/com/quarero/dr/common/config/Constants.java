package com.quarero.dr.common.config;

import android.os.Environment;

/**
 * Built once when the class loads, so the storage root is read at that moment.
 */
public class Constants {
    /**
     * Root folder of the app's files on external storage, ending with "/".
     */
    public static final String CARNET_SD_FOLDER =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/TimaStar/";
}
