/*
 * Static helpers for date formatting, filename parsing, device identifiers, package lookup and
 * activity launching, share broadcasts, click debouncing, MD5 hex encoding, and handing XML
 * response text to a callback-driven pull parser. The only shared state is the last accepted click
 * time, which isQuickClick reads and updates. Many methods catch their own exceptions, print the
 * stack trace and return a fallback such as an empty string, null, -1, false or an empty list, so
 * callers should test for those values instead of expecting exceptions.
 */
package com.quarero.dr.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.quarero.dr.eyes.BuildConfig;
import com.quarero.dr.library.framework.response.TimaResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Common utility class.
 */
public class TimaUtil {
    /**
     * Time in ms of the last click that isQuickClick accepted, shared by all callers in the
     * process. It starts at 0, so the first call is never quick.
     */
    private static long lastClickTime;
    /**
     * Minimum gap in ms between two accepted clicks.
     */
    private static final int QUICK_CLICK_INTERVAL = 500;

    /**
     * Receives the parser at its first event and must drive the rest of the parse itself.
     * Exceptions it throws are caught and printed by parseXML.
     */
    public interface IParseXML {
        void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    /**
     * Don't let anyone instantiate this class.
     */
    public TimaUtil() {
        // Throwing here keeps the class from being instantiated even though the constructor is
        // public.
        throw new AssertionError();
    }

    public static void delayProcess(Runnable proc, long timeDelay) {
        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called on a thread that has one, and proc later runs on that thread.
        new Handler().postDelayed(proc, timeDelay);
    }

    public static String encodeSpace(String url) {
        // Only spaces are encoded, so "a b.mp4" becomes "a%20b.mp4". A null url is returned as is.
        return (url != null) ? url.replaceAll(" ", "%20") : url;
    }

    public static String formatDateString(long time, String formatStr) {
        // The pattern uses the default locale and time zone.
        return new SimpleDateFormat(formatStr).format(new Date(time));
    }

    public static String formatDateString(String formatStr) {
        Calendar curCal = Calendar.getInstance();
        return new SimpleDateFormat(formatStr).format(curCal.getTime());
    }

    /**
     * On a parse failure this returns "" rather than throwing. For example, "1305" read with
     * "HHmm" and written with "HH:mm" gives "13:05".
     */
    public static String formatDateString(String dateTime, String inputFormatStr, String outputFormatStr) {
        String result = "";

        try{
            SimpleDateFormat inputFormat = new SimpleDateFormat(inputFormatStr);
            Date parsedDate = inputFormat.parse(dateTime);

            SimpleDateFormat outputFormat = new SimpleDateFormat(outputFormatStr);
            result = outputFormat.format(parsedDate);
        }catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Markers are checked in a fixed order and the first match wins, so "x_R_F" gives 6. A null or
     * empty name, or one with no marker, gives -1.
     */
    public static int getCamId(String filename) {
        int camId = -1;

        if (!TextUtils.isEmpty(filename)) {
            if (filename.contains("_R")) {
                camId = 6;
            } else if (filename.contains("_L")) {
                camId = 4;
            } else if (filename.contains("_F")) {
                camId = 8;
            } else if (filename.contains("_B")) {
                camId = 2;
            }
        }

        return camId;
    }


    public static ArrayList<String> getConnectedIP() {
        ArrayList<String> connectedIP = new ArrayList<String>();
        BufferedReader br = null;

        try {
            // Each row of the ARP table is split on runs of spaces. Rows with fewer than four
            // fields are skipped, and the header row fails the address test below.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    String ip = splitted[0];

                    // This is a substring match, not a prefix match.
                    if (ip.contains("192.168.")) {
                        connectedIP.add(ip);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On any read error the list holds whatever was collected before the failure.
        return connectedIP;
    }

    public static String getDeviceSeriesNo(Context mContext) {
        TelephonyManager TelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // If the device id is null, string concatenation appends the text "null".
        return "NTFF_D037_M040_" + TelephonyMgr.getDeviceId();
    }

    public static String getDeviceSeriesNoOld(Context mContext) {
        TelephonyManager TelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return "NTFF_" + TelephonyMgr.getDeviceId();
    }

    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');

            // The dot must exist and must not be the last character: "clip.mp4" gives "mp4", while
            // "clip." or "clip" is returned unchanged.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }

        return filename;
    }

    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int lastIndexOf = filename.lastIndexOf('.');

            // Everything before the last dot is kept, so "a.b.mp4" gives "a.b". A name with no dot
            // is returned unchanged.
            if ((lastIndexOf > -1) && (lastIndexOf < filename.length())) {
                return filename.substring(0, lastIndexOf);
            }
        }

        return filename;
    }

    /**
     * Hashes a JSON object built from build fields plus a device id. When the telephony id is
     * empty, ANDROID_ID is used instead. Any exception yields "".
     */
    public static String getMobileSeriesNo(Context mContext) {
        String ret = "";

        try {
            JSONObject root = new JSONObject();

            root.put("product", android.os.Build.PRODUCT);
            root.put("model", android.os.Build.MODEL);
            root.put("serial", android.os.Build.SERIAL);
            root.put("brand", android.os.Build.BRAND);
            root.put("id", android.os.Build.ID);
            root.put("manufacturer", android.os.Build.MANUFACTURER);

            TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
            String tmId = telephonyManager.getDeviceId();

            if (TextUtils.isEmpty(tmId)) {
                tmId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            root.put("device_id", tmId);
            ret = md5(root.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String getValue(String data, String tag) {
        // The tag is a regular expression for split. The result is the text after its first
        // occurrence, up to the next line separator. For example, data "a\nname=cam1\nx" with tag
        // "name=" gives "cam1". A missing tag, or a tag at the very end (split drops the trailing
        // empty piece), gives "".
        String[] dataTag = data.split(tag);

        if ((dataTag.length > 1) && (dataTag[1] != null)) {
            // The line separator is also used as a regular expression.
            String[] dataOfTag = dataTag[1].split(System.getProperty("line.separator"));

            if (dataOfTag[0] != null) {
                return dataOfTag[0];
            }
        }

        return "";
    }

    public static String getVersion(Context context) {
        String version = null;

        // 패키지 매니저의 getPackageInfo()를 이용하면 현재 패키지의 자세한 정보를 얻을 수 있음.
        try {
            // If the lookup fails, null is returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static boolean isAvailable(Context context, String packageName) {
        boolean isAvailable = false;
        // Linear scan of all installed packages, comparing names without regard to case.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);

            if (p.packageName.equalsIgnoreCase(packageName)) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    public static boolean isPingOk(String ipAddress) {
        Process p = null;

        try {
            // Sends one echo request through the system ping command and blocks until it exits.
            // Exit code 0 means a reply arrived. An error or interrupt yields false, and the
            // process is destroyed in every case.
            p = Runtime.getRuntime().exec("ping -c 1 " + ipAddress);
            return p.waitFor() == 0;
        } catch (IOException |  InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }

        return false;
    }

    public static boolean isQuickClick() {
        long time = System.currentTimeMillis();
        // Taking the absolute value also treats a clock that moved back by under 500 ms as quick.
        // Rejected clicks do not update lastClickTime, so for clicks at 1000, 1300 and 1600 ms the
        // first and third are accepted.
        long timeD = Math.abs(time - lastClickTime);

        if (timeD < QUICK_CLICK_INTERVAL) {
            return true;
        }

        lastClickTime = System.currentTimeMillis();

        return false;
    }

    public static boolean isShareSnsReady(Context context) {
        // When the build flag is set, sharing is always reported as not ready.
        if (BuildConfig.HAS_LAUNCHER) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();

        intent.setClassName("com.quarero.carnet.m.main", "com.quarero.carnet.m.main.sns.activity.VideoEditorActivity");

        // Ready only if at least one activity resolves for this explicit component.
        List<ResolveInfo> resolveList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if ((resolveList != null) && (resolveList.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public static String md5(String s) {
        byte[] digest;

        try {
            // Create MD5 Hash
            MessageDigest digest_alg = java.security.MessageDigest.getInstance("MD5");

            // The UTF-8 bytes of s are hashed, so a null s throws.
            digest_alg.update(s.getBytes("UTF-8"));
            digest = digest_alg.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Huh, MD5 should be supported?", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", ex);
        }

        StringBuilder hexString = new StringBuilder(digest.length * 2);

        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. Values under 0x10 get a
            // leading zero, so each byte yields two hex digits and the result is always 32
            // characters: 0x0A becomes "0a".
            if ((digest[i] & 0x0FF) < 0x10) {
                hexString.append("0");
            }

            hexString.append(Integer.toHexString(digest[i] & 0x0FF));
        }

        return hexString.toString();
    }

    public static void parseXML(TimaResponse resp, IParseXML cb) {
        // rawString must be non-null; a NullPointerException from it is not caught.
        String data = resp.rawString;
        InputStream is = null;

        try {
            is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            XmlPullParser myParser = Xml.newPullParser();

            myParser.setInput(is, "UTF-8");

            // The callback gets the START_DOCUMENT event and must call next() itself. It must
            // finish parsing before returning, because the stream is closed right after.
            int event = myParser.getEventType();

            cb.onParseXML(event, myParser);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String removeBrackets(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null or empty input gives "".
            str = "";
        } else {
            // Newlines are removed before the bracket check, so the last character dropped is the
            // one after them.
            str = str.replaceAll("\n", "");

            if (str.startsWith("[")) {
                // The end index is exclusive, so only the closing bracket is dropped. For example,
                // "[ab]" gives "ab".
                str = TextUtils.substring(str, 1, str.length() - 1);
            }
        }

        return str;
    }

    public static void shareImage(Context context, String raw) {
        // Fire-and-forget broadcast carrying the image path.
        Intent intent = new Intent("com.quarero.carnet.m.main.share");

        intent.putExtra("imagePath", raw);
        context.sendBroadcast(intent);
    }

    public static void shareToSNS(Context context, String file, boolean isVideo) {
        // Fire-and-forget broadcast carrying the media path and whether it is a video.
        Intent intent = new Intent("com.quarero.sharesdk.ShareKit.ACTION_SHARE_TO_SNS");

        intent.putExtra("SNS_MEDIA", file);
        intent.putExtra("SNS_IS_VIDEO", isVideo);
        context.sendBroadcast(intent);
    }

    public static void startActivity(Context context, String packageName) {
        try {
            Intent it = new Intent(packageName);
            PackageManager manager = context.getPackageManager();

            // This is null for a package with no launcher activity, in which case nothing starts.
            it = manager.getLaunchIntentForPackage(packageName);

            if (it != null) {
                context.startActivity(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startActivity(Context context, String packageName, String className) {
        // A null class name falls back to the package's launcher activity.
        if (className == null) {
            startActivity(context, packageName);
        } else {
            try {
                ComponentName cn = new ComponentName(packageName, className);
                Intent intent = new Intent(Intent.ACTION_MAIN);

                intent.setComponent(cn);
                // NEW_TASK lets this start from a non-activity context. Failures such as an
                // unknown component are caught and printed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
