/*
 * Turns each TimaRequest into the relative query string the device's HTTP command interface
 * accepts, always starting /?custom=1&cmd= with a command id and sometimes followed by one par= or
 * str= argument. Each method builds a fresh StringBuilder and returns its String through the
 * Object return type that RequestEncoder fixes, so callers can treat the result as a String. Most
 * setters pass request.param unchanged as par. Text values go in str, and only the delete, Wi-Fi
 * name and Wi-Fi password requests percent-encode them. No state is kept between calls, so the
 * methods can run in any order.
 */
package com.quarero.dr.library.adapter.custom.request;

import com.quarero.dr.library.adapter.RequestEncoder;
import com.quarero.dr.library.framework.request.TimaRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stateless subclass of RequestEncoder in which each override maps one request kind to its command
 * id, written inline in that method.
 */
public class CusRequestEncoder extends RequestEncoder {


    /**
     * Builds /?custom=1&cmd=4003&str=<encoded param>; a null param is sent as an empty str so the
     * query stays well formed.
     */
    @Override
    public Object req4DeleteFile(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=4003").append("&");
        String arg = request.param != null ? request.param : "";
        try {
            // URLEncoder turns a space into '+' and reserved characters into %XX, so A:\X 1.MP4
            // becomes A%3A%5CX+1.MP4; unlike encodeText below, the '+' is kept here.
            stringBuilder.append("str=" + URLEncoder.encode(arg, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the one-argument encode, which uses the platform default charset; Java
            // requires every runtime to support UTF-8, so this branch is not expected to run.
            stringBuilder.append("str=" + URLEncoder.encode(arg));
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    @Override
    public Object req4Format(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3010").append("&");
        // Format always sends par=1; nothing from the request is read.
        stringBuilder.append("par=1");
        return stringBuilder.toString();
    }

    @Override
    public Object req4GetAllSettings(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        // Takes no argument; the reply lists every setting as Cmd/Status pairs, which
        // CusResponseDecoder.res4GetAllSettings maps to fields by command id.
        stringBuilder.append("cmd=3014");
        return stringBuilder.toString();
    }

    @Override
    public Object req4GetFWVersion(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3012");
        return stringBuilder.toString();
    }

    @Override
    public Object req4GetFileList(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        // Asks for every file at once; the decoder sorts the reply into images, normal movies or
        // read-only movies according to response.type.
        stringBuilder.append("cmd=3015");
        return stringBuilder.toString();
    }

    @Override
    public Object req4GetRecordStatus(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2016");
        return stringBuilder.toString();
    }

    @Override
    public Object req4GetSDCardStatus(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3024");
        return stringBuilder.toString();
    }

    @Override
    public Object req4QueryCmds(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3002");
        return stringBuilder.toString();
    }

    @Override
    public Object req4QueryMenuItem(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3031").append("&");
        // The menu query always asks for str=all, so one reply can hold several MenuList blocks,
        // and the decoder stores each block separately.
        stringBuilder.append("str=all");
        return stringBuilder.toString();
    }

    @Override
    public Object req4QueryMovieSize(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        // Video-resolution choices come from this query rather than the menu query, and the
        // decoder files them under video_resolution.
        stringBuilder.append("cmd=3030");
        return stringBuilder.toString();
    }

    @Override
    public Object req4ReconnectWifi(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3018");
        return stringBuilder.toString();
    }

    @Override
    public Object req4RestoreFactory(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3011");
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetCamera(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3028").append("&");
        // Unlike the other setters, this one reads request.type and not request.param, so the
        // caller must put the value to send in type.
        stringBuilder.append("par=" + request.type);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetDate(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3005").append("&");
        // The date goes into str without encoding, so param must already be URL-safe; string
        // concatenation turns a null param into the literal text null.
        stringBuilder.append("str=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetGSensor(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2011").append("&");
        // Setter pattern used by the methods that follow: par carries request.param as it is, and
        // the decoder's matching res4Set method copies that same req.param into TimaSettings once
        // the reply reports Status 0.
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetLoopingVideo(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2003").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetMotionDetect(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2006").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetParkingMode(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3038").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetPictureResolution(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=1002").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetRecordMode(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2012").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetSoundIndicator(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2007").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetTime(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3006").append("&");
        // Like req4SetDate, the time text is sent unencoded in str, under its own command id.
        stringBuilder.append("str=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetTimeLapse(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=6002").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetVideoResolution(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2002").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetWDRState(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2004").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetWatermark(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2008").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    /**
     * Wi-Fi name and password are passed as str values built from request.param, percent-encoded
     * so that characters such as '&', '#', '+', '%' or a space reach the device as typed.
     */
    @Override
    public Object req4SetWifiName(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3003").append("&");
        stringBuilder.append("str=" + encodeText(request.param));
        return stringBuilder.toString();
    }

    @Override
    public Object req4SetWifiPassword(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3004").append("&");
        // Uses the same encoding as the name, so a password such as "a b&c" is sent as
        // str=a%20b%26c.
        stringBuilder.append("str=" + encodeText(request.param));
        return stringBuilder.toString();
    }

    /**
     * UTF-8 percent-encoding with a space as %20, which the device reads back as the same text.
     */
    private static String encodeText(String text) {
        try {
            // Replacing '+' afterwards only affects spaces, because a literal '+' in the input is
            // already encoded as %2B; for example "x+y z" becomes x%2By+z and then x%2By%20z.
            return URLEncoder.encode(text, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so a failure here is wrapped in
            // an unchecked exception rather than recovered from.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object req4StartRecord(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2001").append("&");
        // Start and stop recording share command 2001 and differ only in par: 1 starts recording
        // and 0 stops it.
        stringBuilder.append("par=1");
        return stringBuilder.toString();
    }

    @Override
    public Object req4StopRecord(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2001").append("&");
        stringBuilder.append("par=0");
        return stringBuilder.toString();
    }

    @Override
    public Object req4SwitchDeviceMode(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=3001").append("&");
        // The mode value is passed as par; after handling the reply, the decoder pauses the
        // calling thread for 200 ms.
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4TakePicture(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=1001");
        return stringBuilder.toString();
    }

    @Override
    public Object req4TriggerLiveView(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2015").append("&");
        stringBuilder.append("par=" + request.param);
        return stringBuilder.toString();
    }

    @Override
    public Object req4TriggerRawEnc(TimaRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/?");
        stringBuilder.append("custom=1&");
        stringBuilder.append("cmd=2017");
        return stringBuilder.toString();
    }
}
