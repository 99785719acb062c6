/*
 * d, i, w and e pass a message through printLog to the Android log under the tag "CarNet" at the
 * matching level. WriteLog instead appends one line to a per-day text file in the logs folder
 * under Constants.CARNET_SD_FOLDER, creating the folder and file when needed. It does this only
 * when getExternalStoragePath reports mounted, writable storage.
 */
package com.quarero.dr.utils;

import android.os.Environment;
import android.util.Log;

import com.blankj.utilcode.utils.CloseUtils;
import com.quarero.dr.common.config.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimaLogUtil {
    private static final String TAG = "CarNet";
    private static final int LEVEL_DEBUG = 0;
    private static final int LEVEL_INFO = LEVEL_DEBUG + 1;
    private static final int LEVEL_WARN = LEVEL_INFO + 1;
    private static final int LEVEL_ERROR = LEVEL_WARN + 1;

    /**
     * Throws so the class is never instantiated, even though the constructor is public.
     */
    public TimaLogUtil() {
    	throw new AssertionError();
	}
    public static void WriteLog(String info) {
		if (null != getExternalStoragePath()) {
			String defaultRootDir = Constants.CARNET_SD_FOLDER + "/logs/";
    		// The yyyy_MM_dd name gives one file per calendar day.
    		String defaultFileName = new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt";
    		String fileFullName = defaultRootDir + defaultFileName;
            FileOutputStream outStream = null;
            try {
        		ensureFile(fileFullName);
                // Append mode keeps the lines already written that day.
                outStream = new FileOutputStream(fileFullName, true);
                String newLine = "\r\n";
                // Each entry ends with CRLF and is encoded with the platform default charset.
                outStream.write((info + newLine).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the file also when the write failed.
                CloseUtils.closeIO(outStream);
            }
		}
    }
    
    private static void printLog(int level, String info) {
	    // A level outside 0 to 3 logs nothing.
	    switch (level) {
	    case LEVEL_DEBUG:
	        Log.d(TAG, info);
	        break;
	    case LEVEL_INFO:
	        Log.i(TAG, info);
	        break;
	    case LEVEL_WARN:
	        Log.w(TAG, info);
	        break;
	    case LEVEL_ERROR:
	        Log.e(TAG, info);
	        break;

	    default:
	        break;
	    }
	}
    
    static boolean ensureDirectory(String dir)
    {
        File f = new File(dir);
        // Returns true when the path already exists; otherwise it returns whether mkdirs created
        // it. ensureFile ignores this result.
        return f.exists() ? true : f.mkdirs();
    }
    
    private static void ensureFile(String fileName) throws IOException
    {
        File f = new File(fileName);
        if (!f.exists())
        {
        	// The folder is everything before the last '/': ".../logs/x.txt" gives ".../logs".
        	ensureDirectory(fileName.substring(0, fileName.lastIndexOf("/")));
            f.createNewFile();
        }
    }
    
	public static void d(String message) {
		printLog(LEVEL_DEBUG, message);
	}

	public static void i(String message) {
		printLog(LEVEL_INFO, message);
	}

	public static void e(String message) {
		printLog(LEVEL_ERROR, message);
	}

	public static void w(String message) {
		printLog(LEVEL_WARN, message);
	}
	
	public static String getExternalStoragePath() {
		// Returns null unless the storage state is mounted and its root directory is writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
				&& Environment.getExternalStorageDirectory().canWrite() ? Environment.getExternalStorageDirectory().getPath() : null;
	}
}
