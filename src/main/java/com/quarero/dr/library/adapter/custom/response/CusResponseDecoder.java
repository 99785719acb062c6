/*
 * Reads the device's replies to the commands that CusRequestEncoder builds and copies the results
 * into the TimaResponse and into the shared TimaSettings singleton. Most handlers pass a callback
 * to TimaUtil.parseXML that walks pull-parser events until END_DOCUMENT, reading the text of tags
 * such as Cmd, Status and Value as they start. The file list is parsed with Jsoup instead and
 * filtered by media type. resp.status is set to 0 to mark success, and the setter handlers copy
 * the value they sent, req.param, into TimaSettings only after isCmdSuccess finds Status 0.
 * Because every handler writes the same singleton, the last reply processed decides each setting.
 */
package com.quarero.dr.library.adapter.custom.response;

import android.text.TextUtils;

import com.blankj.utilcode.utils.FileUtils;
import com.quarero.dr.eyes.setting.config.ItemWrapper;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.adapter.ResponseDecoder;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaFileListResponse;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.TimaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no per-instance state apart from the filterFlag constant; every result goes into the
 * response objects or into TimaSettings.
 */
public class CusResponseDecoder extends ResponseDecoder {

    /**
     * Bit mask applied to a file entry's numeric ATTR: a set bit places the file in the read-only
     * movie list and a clear bit in the normal movie list.
     */
    private final static int filterFlag = 1;

    // mediaType: 3 = images, 0 = normal movies, 1 = read-only movies
    private boolean matchesFilter(TimaFileListResponse.FileInfo fileInfo, int mediaType) {
        // An entry rejected by TimaFileListResponse.isValid never passes, whatever the media type.
        if (!TimaFileListResponse.isValid(fileInfo)) {
            return false;
        }

        // Upper-casing makes the extension test case-insensitive, so x.jpg and X.JPG both count as
        // images.
        String upperPath = fileInfo.path.toUpperCase();

        if (mediaType == 3) {
            return isJpegPath(upperPath);
        }

        // Images are excluded from both movie lists before the attribute is read.
        if (isJpegPath(upperPath)) {
            return false;
        }

        switch (mediaType) {
            case 0:
                // ATTR is parsed as a decimal int on each movie check. ATTR 33 gives 33 & 1 = 1,
                // so the file is read-only (type 1); ATTR 32 gives 0 and lands in type 0.
                // Non-numeric ATTR throws NumberFormatException, which ends the loop in
                // res4GetFileList.
                return (Integer.parseInt(fileInfo.attr) & filterFlag) == 0;
            case 1:
                return (Integer.parseInt(fileInfo.attr) & filterFlag) == filterFlag;
            // Any other media type produces an empty list.
            default:
                return false;
        }
    }

    /**
     * Expects an upper-cased path and tests the suffix only, so a name ending in JPG without a dot
     * also counts.
     */
    private boolean isJpegPath(String path) {
        return path.endsWith("JPG") || path.endsWith("JPEG");
    }

    /**
     * True for paths that contain \MOVIE\ but not \MOVIE\RO\, in any letter case;
     * A:\CAR\MOVIE\CLIP.MP4 is normal and A:\CAR\MOVIE\RO\CLIP.MP4 is not. A null or empty path
     * gives false.
     */
    private boolean isNormalMoviePath(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            String path = filePath.toUpperCase();
            if (!path.contains("\\MOVIE\\RO\\")) {
                return path.contains("\\MOVIE\\");
            }
        }
        return false;
    }

    /**
     * Read-only movies are recognised by a \MOVIE\RO\ folder in the path, in any letter case; a
     * null or empty path gives false.
     */
    private boolean isRoMoviePath(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            String path = filePath.toUpperCase();
            return path.contains("\\MOVIE\\RO\\");
        }
        return false;
    }

    /**
     * Compares only the extension that FileUtils reports for the upper-cased path, so .JPEG files
     * do not match here although isJpegPath accepts them.
     */
    private boolean isJpgFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            String suffix = FileUtils.getFileExtension(filePath.toUpperCase());
            return suffix.equals("JPG");
        }
        return false;
    }


    @Override
    public boolean isCmdSuccess(final TimaRequest req, final TimaResponse resp) {
        // A one-element array lets the anonymous callback record the outcome, because a captured
        // local variable must be effectively final.
        final boolean[] success = {false};
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                // The callback receives the current event and reads the rest of the document; the
                // START_TAG case falls through into default, which only breaks.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String name = parser.getName();
                            if (name.equals("Cmd")) {
                                // The Cmd text must be a decimal integer, otherwise parseInt
                                // throws.
                                resp.cmd = Integer.parseInt(parser.nextText());
                            } else if (name.equals("Status")) {
                                // resp.value always receives the Status code, but status and the
                                // result change only when the code is 0; a nonzero Status leaves
                                // resp.status as it was.
                                resp.value = Integer.parseInt(parser.nextText());
                                if (resp.value == 0) {
                                    resp.status = 0;
                                    success[0] = true;
                                }
                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }

            }
        });
        // The flag is read after parseXML returns, so a reply with no Status tag or a nonzero
        // Status counts as failure.
        return success[0];
    }

    @Override
    public void res4Format(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            // A failed format leaves mIsFormatDone unchanged.
            TimaSettings.getInstance().mIsFormatDone = true;
        }
    }

    @Override
    public void res4GetAllSettings(TimaRequest req, final TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String name = parser.getName();
                            if (name.equals("Cmd")) {
                                resp.cmd = Integer.parseInt(parser.nextText());
                            } else if (name.equals("Status")) {
                                // Each Status goes to the field of the most recent Cmd, so the
                                // reply must list each Cmd before its Status;
                                // <Cmd>2002</Cmd><Status>3</Status> sets mVideoRes to "3". A
                                // Status that follows an unknown Cmd is kept only in resp.param.
                                resp.param = parser.nextText();

                                // Values are stored as the raw Status text, not parsed, so they
                                // match the form that the setters later copy from req.param.
                                switch (resp.cmd) {
                                    case 1002: {// 拍照分辨率
                                        TimaSettings.getInstance().mImageRes = resp.param;
                                        break;
                                    }
                                    case 2002: {// 录像分辨率
                                        TimaSettings.getInstance().mVideoRes = resp.param;
                                        break;
                                    }
                                    case 2003: {// 循环录制
                                        TimaSettings.getInstance().mLoopingVideo = resp.param;
                                        break;
                                    }
                                    case 2004: {// WDR
                                        TimaSettings.getInstance().mWDR = resp.param;
                                        break;
                                    }
                                    case 2006: {// 运动侦测
                                        TimaSettings.getInstance().mMotionDetect = resp.param;
                                        break;
                                    }
                                    case 2007: {// 按键音
                                        TimaSettings.getInstance().mSoundIndicator = resp.param;
                                        break;
                                    }
                                    case 2008: {// 水印
                                        TimaSettings.getInstance().mWatermark = resp.param;
                                        break;
                                    }
                                    case 2011: {// Gsensor
                                        TimaSettings.getInstance().mGSensor = resp.param;
                                        break;
                                    }
                                    case 2012: {// 录像动作
                                        TimaSettings.getInstance().mRecordMode = resp.param;
                                        break;
                                    }
                                    case 3038: {// 停车监控
                                        TimaSettings.getInstance().mParkingMode = resp.param;
                                        break;
                                    }
                                    case 6002: {//定时拍照
                                        // As the last case, it needs no break.
                                        TimaSettings.getInstance().mTimeLapse = resp.param;
                                    }
                                }

                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
                // Marks success once the whole document is read, whatever Status codes the pairs
                // carried.
                resp.status = 0;
            }
        });
    }

    @Override
    public void res4GetFWVersion(TimaRequest req, TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String tag = parser.getName();
                            if (tag.equals("Cmd")) {
                                resp.cmd = Integer.parseInt(parser.nextText());
                            } else if (tag.equals("Status")) {
                                // A nonzero Status leaves resp.status unchanged, but the String
                                // tag is still stored, so mVersion can update even when the reply
                                // reports failure.
                                if (Integer.parseInt(parser.nextText()) == 0) {
                                    resp.status = 0;
                                }
                            } else if (tag.equals("String")) {
                                resp.param = parser.nextText();
                                TimaSettings.getInstance().mVersion = resp.param;
                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
        });
    }

    /**
     * Rebuilds an element's content as raw text. A text node gives its whole text with whitespace
     * kept, any other child gives its own children's text followed by its outer HTML, and a
     * childless element gives its own outer HTML. For an FPATH holding one text node such as
     * A:\CAR\MOVIE\CLIP.MP4, the result is exactly that text, with no whitespace collapsed as
     * Element.text() would do.
     */
    public static String getRowText(Element el) {
        StringBuilder sb = new StringBuilder();
        for (Node n : el.childNodes()) {
            if (n instanceof TextNode) {
                sb.append(((TextNode) n).getWholeText());
            } else {
                for (Node t : n.childNodes()) {
                    sb.append(getRowText((Element) t));
                }
                sb.append(n.outerHtml());
            }
        }
        if (el.childNodes().isEmpty()) {
            sb.append(el.outerHtml());
        }
        return sb.toString();
    }

    @Override
    public void res4GetFileList(TimaRequest req, TimaResponse response) {

        // The cast requires the caller to pass a TimaFileListResponse, and response.type carries
        // the media type that matchesFilter uses.
        TimaFileListResponse resp = (TimaFileListResponse) response;

        try {
            // Jsoup parses the XML reply leniently as HTML, and the File elements are visited in
            // document order.
            Document doc = Jsoup.parse(response.rawString);
            Elements elements = doc.getElementsByTag("File");
            // The list is replaced on every call, so entries from an earlier reply never mix in.
            resp.mFileList = new ArrayList<>();
            for (Element e : elements) {

                TimaFileListResponse.FileInfo fileInfo = resp.getFileInfo();
                fileInfo.path = getRowText(e.getElementsByTag("FPATH").first());

                Element field = e.getElementsByTag("ATTR").first();
                fileInfo.attr = field.text();

                // Only FPATH and ATTR are read before filtering; NAME, SIZE and TIME are read only
                // for entries that pass.
                if (!matchesFilter(fileInfo, response.type)) {
                    continue;
                }

                field = e.getElementsByTag("NAME").first();
                fileInfo.name = field.text();

                // Backslashes become slashes and everything before the first slash is dropped, so
                // A:\CAR\MOVIE\CLIP.MP4 becomes /CAR/MOVIE/CLIP.MP4, which is appended to the
                // device's HTTP prefix.
                String path = fileInfo.path.replaceAll("\\\\", "/");

                int pos = path.indexOf('/');

                // A path with no slash makes indexOf return -1, so substring throws and the whole
                // list is abandoned.
                String httpSuffix = path.substring(pos);

                fileInfo.url = DeviceFactory.getInstance().getHttpPrefix() + httpSuffix;
                // The thumbnail URL is the file URL with custom command 4001 added as a query.
                fileInfo.thumbUrl = fileInfo.url + "?custom=1&cmd=4001";

                field = e.getElementsByTag("SIZE").first();
                // SIZE must be a decimal number within int range; a larger value throws
                // NumberFormatException.
                fileInfo.size = Integer.parseInt(field.text());

                field = e.getElementsByTag("TIME").first();
                String date = TimaUtil.getFileNameNoEx(field.text());
                // TIME goes through getFileNameNoEx and is then rewritten from yyyy/MM/dd HH:mm:ss
                // to yyyy-MM-dd HH:mm:ss.
                fileInfo.time = TimaUtil.formatDateString(date, "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

                resp.mFileList.add(fileInfo);
            }
            // status reaches 0 only if every File element was handled without an exception.
            response.status = 0;
        } catch (Exception e) {
            // Any failure stops the loop; mFileList keeps the entries added so far and status
            // stays as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void res4GetRecordStatus(TimaRequest req, TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String name = parser.getName();

                            if (name.equals("Cmd")) {
                                resp.cmd = Integer.parseInt(parser.nextText());
                            } else if ("Status".equals(name)) {
                                if (Integer.parseInt(parser.nextText()) == 0) {
                                    resp.status = 0;
                                }
                            } else if ("Value".equals(name)) {
                                // Any nonzero Value counts as recording and is normalised to 1, so
                                // Value 2 gives resp.value 1 and sets mIsRecording to true.
                                if (Integer.parseInt(parser.nextText()) == 0) {
                                    resp.value = 0;
                                    TimaSettings.getInstance().mIsRecording = false;
                                } else {
                                    resp.value = 1;
                                    TimaSettings.getInstance().mIsRecording = true;
                                }
                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
        });
    }

    @Override
    public void res4GetSDCardStatus(TimaRequest req, TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String name = parser.getName();
                            if (name.equals("Cmd")) {
                                resp.cmd = Integer.parseInt(parser.nextText());
                            } else if ("Status".equals(name)) {
                                if (Integer.parseInt(parser.nextText()) == 0) {
                                    resp.status = 0;
                                }
                            } else if ("Value".equals(name)) {
                                // Uses the same normalisation as the record status: 0 clears
                                // mSDCardReady, and any other number sets it and gives resp.value
                                // 1.
                                if (Integer.parseInt(parser.nextText()) == 0) {
                                    resp.value = 0;
                                    TimaSettings.getInstance().mSDCardReady = false;
                                } else {
                                    resp.value = 1;
                                    TimaSettings.getInstance().mSDCardReady = true;
                                }
                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
        });
    }

    @Override
    public void res4GetWifiName(TimaRequest req, TimaResponse resp) {
        // Nothing is parsed here: whatever resp.param already holds becomes the SSID, and the call
        // always counts as success.
        resp.status = 0;
        TimaSettings.getInstance().mWifiSSID = resp.param;
    }

    @Override
    public void res4QueryCmds(TimaRequest req, TimaResponse resp) {
        // The reply's content is ignored; receiving it is enough to mark success.
        resp.status = 0;
    }

    @Override
    public void res4QueryMenuItem(TimaRequest req, final TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                // State kept across events: the last Cmd text, and the two lists of the MenuList
                // being read.
                String cmdValue = null;
                List<String> idStrings = null;
                List<String> textStrings = null;

                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String tag = parser.getName();
                            switch (tag) {
                                case "Cmd":
                                    cmdValue = parser.nextText();
                                    break;
                                case "MenuList":
                                    // New lists are created for each MenuList, but only once a Cmd
                                    // has been seen, so one menu's entries never carry into the
                                    // next.
                                    if (cmdValue != null) {
                                        idStrings = new ArrayList<>();
                                        textStrings = new ArrayList<>();
                                    }
                                    break;
                                case "Index":
                                    // Index values fill idStrings and Id values fill textStrings,
                                    // paired by position; Index 0,1 with Id A,B under Cmd 2003 is
                                    // stored as looping_video with ids [0,1] and texts [A,B].
                                    idStrings.add(parser.nextText());
                                    break;
                                case "Id":
                                    textStrings.add(parser.nextText());
                                    break;
                                case "Item":
                                case "LIST":
                                default:
                                    break;
                            }
                        }
                        // This break belongs to the outer switch and keeps START_TAG from falling
                        // into the END_TAG handling.
                        break;
                        case XmlPullParser.END_TAG: {
                            // An unmapped Cmd leaves type empty, and the lists are still stored
                            // under that empty type.
                            String type = "";
                            switch (parser.getName()) {
                                case "MenuList":
                                    if (cmdValue != null) {
                                        switch (cmdValue) {
                                            case "1002":
                                                type = "photo_resolution";
                                                break;
                                            case "2003":
                                                type = "looping_video";
                                                break;
                                            case "2011":
                                                type = "gsensor";
                                                break;
                                            case "2007":
                                                type = "sound_indicator";
                                                break;
                                            case "2008":
                                                type = "timestamp";
                                                break;
                                            case "3038":
                                                type = "parking_mode";
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Only the end of a MenuList stores its lists.
                                    TimaSettings.getInstance().mDynamicConfig.putItemWrapper(ItemWrapper.fromIdsAndTexts(type, idStrings, textStrings));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
        });
    }

    @Override
    public void res4QueryMovieSize(TimaRequest req, TimaResponse resp) {
        TimaUtil.parseXML(resp, new TimaUtil.IParseXML() {
            @Override
            public void onParseXML(int event, XmlPullParser parser) throws XmlPullParserException, IOException {
                // The lists stay null until a LIST tag starts, so Name and Index tags outside a
                // LIST are ignored.
                List<String> names = null;
                List<String> indexes = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            String tag = parser.getName();
                            switch (tag) {
                                case "LIST":
                                    // A second LIST replaces the lists, so only the last LIST in
                                    // the reply is kept.
                                    names = new ArrayList<>();
                                    indexes = new ArrayList<>();
                                    break;
                                case "Name":
                                    if (names != null) {
                                        names.add(parser.nextText());
                                    }
                                    break;
                                case "Index":
                                    if (indexes != null) {
                                        indexes.add(parser.nextText());
                                    }
                                    break;
                                case "Item":
                                default:
                                    break;
                            }
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
                // Stored once after the whole document is read, with Index values as ids and Name
                // values as texts; if the reply has no LIST, both lists passed here are null.
                TimaSettings.getInstance().mDynamicConfig.putItemWrapper(ItemWrapper.fromIdsAndTexts("video_resolution", indexes, names));
            }
        });
    }

    @Override
    public void res4SetGSensor(TimaRequest req, TimaResponse resp) {
        // Each setter records req.param, the value it sent, rather than a value read back, and
        // only when the reply's Status is 0; a failed reply leaves the stored setting as it was.
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mGSensor = req.param;
        }
    }

    @Override
    public void res4SetLoopingVideo(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mLoopingVideo = req.param;
        }
    }

    @Override
    public void res4SetMotionDetect(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mMotionDetect = req.param;
        }
    }

    @Override
    public void res4SetParkingMode(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mParkingMode = req.param;
        }
    }

    @Override
    public void res4SetPictureResolution(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mImageRes = req.param;
        }
    }

    @Override
    public void res4SetRecordMode(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mRecordMode = req.param;
        }
    }

    @Override
    public void res4SetSoundIndicator(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mSoundIndicator = req.param;
        }
    }

    @Override
    public void res4SetTimeLapse(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mTimeLapse = req.param;
        }
    }

    @Override
    public void res4SetVideoResolution(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mVideoRes = req.param;
        }
    }

    @Override
    public void res4SetWDRState(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mWDR = req.param;
        }
    }

    @Override
    public void res4SetWatermark(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mWatermark = req.param;
        }
    }

    @Override
    public void res4StartRecord(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            // The recording flag changes only on success, and res4GetRecordStatus can later
            // overwrite it from the device's own report.
            TimaSettings.getInstance().mIsRecording = true;
        }
    }

    @Override
    public void res4StopRecord(TimaRequest req, TimaResponse resp) {
        if (isCmdSuccess(req, resp)) {
            TimaSettings.getInstance().mIsRecording = false;
        }
    }

    @Override
    public void res4SwitchDeviceMode(TimaRequest req, TimaResponse resp) {
        // After the base handling, the calling thread sleeps 200 ms, so whatever the caller does
        // next starts at least that much later.
        super.res4SwitchDeviceMode(req, resp);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
