/*
 * Builds an identification string for the running build from fixed codes, lookup tables read from
 * the identify.xml asset and a provider code from manifest meta-data, and also derives an MD5
 * device fingerprint. The system and chip tables are loaded lazily into static parallel lists on
 * the first getSystemCode or getIcChipCode call. getIdentify computes the provider code first
 * because the chip code can depend on it, then appends every segment in a fixed order. The static
 * lists are shared by all callers and are never cleared.
 */
package com.quarero.dr.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.blankj.utilcode.utils.CloseUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 方案商识别
 */
public class IdentifyUtil {

    /**
     * Parallel lists: the system id at index i maps to the code at index i, and loadIdentifyXml
     * fills both together.
     */
    private static List<String> systemIds = new ArrayList<>();
    private static List<String> systemCodes = new ArrayList<>();

    /**
     * Parallel in the same way as the system lists, keyed by chip id.
     */
    private static List<String> chipIds = new ArrayList<>();
    private static List<String> chipCodes = new ArrayList<>();

    /**
     * Process-wide value kept only through setManufacturer and getManufacturer.
     */
    private static String manufacturer;

    /**
     * Plugin and non-plugin variants share the same letter, so both produce the same identifier
     * segment.
     */
    public final static String PRODUCTTYPE_DR = "R";
    public final static String PRODUCTTYPE_DRPLUGIN = "R";

    public final static String PRODUCTTYPE_RM = "B";
    public final static String PRODUCTTYPE_RMPLUGIN = "B";

    public final static String PRODUCTTYPE_VT = "V";
    public final static String PRODUCTTYPE_VTPLUGIN = "V";

    public final static String SOFTWARETYPE_PLUGIN = "M";//软件类型 插件使用
    public final static String SOFTWARETYPE_TERMINAL = "V";//软件类型 车机版使用

    public final static String SOLUTIONPLATFORM = "00"; //方案平台Android  写死
    public final static String FACTORYCODE = "M000";  //工厂代码 M000  写死

    /**
     * Both names hold the same code, which is also the fallback that getSolutionProvider returns.
     */
    public final static String PROVIDER_Common = "D000";
    public final static String PROVIDER_PUBLIC = "D000";

    public final static String PROVIDER_NOWADA = "D001";

    public final static String PROVIDER_FORWORD = "D003";

    public final static String PROVIDER_SHENGLONG = "D004";

    public final static String PROVIDER_HECHI = "D005";

    public final static String PROVIDER_DINGWEI = "D006";

    public final static String PROVIDER_ZHANGXUN = "D007";

    public final static String PROVIDER_PINGWANG = "D008";

    public final static String PROVIDER_RXTX = "D009";

    public final static String PROVIDER_FANGYITONG = "D010";

    public final static String PROVIDER_XIAOJING = "D011";

    public final static String PROVIDER_ZHONGHONG = "D012";

    public final static String PROVIDER_YJL = "D013";

    public final static String PROVIDER_YS = "D014";

    public final static String PROVIDER_ZS = "D015";

    public final static String PROVIDER_ENGLISH = "D666";

    public final static String PROVIDER_QC = "D016";

    public final static String PROVIDER_ZXW = "D029";

    public final static String PROVIDER_CARIT = "DM01";

    public final static String PROVIDER_JN = "DM02";

    public final static String PROVIDER_BFS = "D025";

    public final static String PROVIDER_TZ = "D026";

    public final static String PROVIDER_BDCZ = "D027";

    public final static String PROVIDER_QR = "D028";

    public final static String PROVIDER_ST = "D030";

    public final static String PROVIDER_KSW = "D032";

    public final static String PROVIDER_YCL = "D033";

    public final static String PROVIDER_BS = "D018";

    public final static String PROVIDER_YKT = "D035";

    public final static String PROVIDER_ZHP = "D036";

    /**
     * Expects a root whose element children are groups with an id attribute of system or chip,
     * each holding element entries with an id attribute and text content. Every entry appends one
     * id and one code to the matching pair of lists, and groups with other ids are walked but
     * ignored. I/O and parse errors are printed and leave the lists as filled so far.
     * CloseUtils.closeIO runs in finally whatever happens.
     */
    private static void loadIdentifyXml(Context context) {
        InputStream is = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            is = assetManager.open("identify.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element rootElement = document.getDocumentElement();
            if (rootElement != null) {
                NodeList groupNodes = rootElement.getChildNodes();
                if (groupNodes != null) {
                    for (int i = 0; i < groupNodes.getLength(); i++) {
                        Node firstNode = groupNodes.item(i);
                        if (firstNode != null && firstNode.getNodeType() == Node.ELEMENT_NODE) {
                            // An element without an id attribute throws NullPointerException,
                            // which propagates to the caller.
                            String firstName = firstNode.getAttributes().getNamedItem("id").getNodeValue();
                            NodeList entryNodes = firstNode.getChildNodes();
                            if (entryNodes != null) {
                                for (int j = 0; j < entryNodes.getLength(); j++) {
                                    Node secondNode = entryNodes.item(j);
                                    if (secondNode != null && secondNode.getNodeType() == Node.ELEMENT_NODE) {
                                        String secondName = secondNode.getAttributes().getNamedItem("id").getNodeValue();
                                        // Takes the first child's value, so each entry must begin
                                        // with its text.
                                        String secondValue = secondNode.getFirstChild().getNodeValue();
                                        if ("system".equals(firstName)) {
                                            systemIds.add(secondName);
                                            systemCodes.add(secondValue);
                                        } else if ("chip".equals(firstName)) {
                                            chipIds.add(secondName);
                                            chipCodes.add(secondValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeIO(is);
        }
    }

    /**
     * 操作系统平台
     */
    public static String getSystemCode(Context context, final String os) {
        // Loading is attempted again on every call while the system list is still empty.
        if (systemIds.isEmpty()) {
            loadIdentifyXml(context);
        }
        if (!systemIds.isEmpty()) {
            for (int i = 0; i < systemIds.size(); i++) {
                // Matching ignores case, and a null os matches nothing, so it falls through to the
                // default "A00".
                if (systemIds.get(i).equalsIgnoreCase(os)) {
                    return systemCodes.get(i);
                }
            }
        } else {
            return "A00";
        }
        return "A00";
    }

    /**
     * IC芯片平台
     */
    public static String getIcChipCode(Context context, final String chip, String providerCode) {
        if (systemIds.isEmpty()) {
            loadIdentifyXml(context);
        }
        String code = "0000";
        // Without a chip name the code is chosen from providerCode alone, and unknown providers
        // keep "0000". The last three branches compare case-sensitively, unlike the rest.
        if (TextUtils.isEmpty(chip)) {
            if (PROVIDER_CARIT.equalsIgnoreCase(providerCode)) {
                code = "FS6Q";
            } else if (PROVIDER_DINGWEI.equalsIgnoreCase(providerCode)) {
                code = "QZRG";
            } else if (PROVIDER_ZHANGXUN.equalsIgnoreCase(providerCode)) {
                code = "MT83";
            } else if (PROVIDER_HECHI.equalsIgnoreCase(providerCode)) {
                code = "COA6";
            } else if (PROVIDER_NOWADA.equalsIgnoreCase(providerCode)) {
                code = "RORK";
            } else if (PROVIDER_YS.equalsIgnoreCase(providerCode)
                    || PROVIDER_ZXW.equalsIgnoreCase(providerCode)
                    || PROVIDER_KSW.equalsIgnoreCase(providerCode)
                    || PROVIDER_YCL.equalsIgnoreCase(providerCode)) {
                code = "RKP3";
            } else if (PROVIDER_ZS.equalsIgnoreCase(providerCode)) {
                code = "ROSO";
            } else if (PROVIDER_YJL.equalsIgnoreCase(providerCode)) {
                code = "QZA3";
            } else if (PROVIDER_RXTX.equalsIgnoreCase(providerCode)
                    || PROVIDER_YKT.equalsIgnoreCase(providerCode)
                    || PROVIDER_ZHP.equalsIgnoreCase(providerCode)) {
                code = "MT67";
            } else if (PROVIDER_ZHONGHONG.equalsIgnoreCase(providerCode)) {
                code = "MT81";
            } else if (PROVIDER_JN.equalsIgnoreCase(providerCode)
                    || PROVIDER_BFS.equalsIgnoreCase(providerCode)
                    || PROVIDER_TZ.equalsIgnoreCase(providerCode)
                    || PROVIDER_BDCZ.equalsIgnoreCase(providerCode)
                    || PROVIDER_QR.equalsIgnoreCase(providerCode)) {
                code = "QZT3";
            } else if (PROVIDER_ST.equals(providerCode)) {
                code = "MT82";
            } else if (PROVIDER_FANGYITONG.equals(providerCode)) {
                code = "ROPM";
            } else if (IdentifyUtil.PROVIDER_ENGLISH.equals(providerCode)) {
                code = "6666";
            }
        } else {
            // With a chip name the chip table decides. A case-insensitive match returns its code
            // and a miss returns "0000". If no chip table was loaded, the chip name itself is
            // returned unchanged.
            if (!chipIds.isEmpty()) {
                for (int i = 0; i < chipIds.size(); i++) {
                    if (chip.equalsIgnoreCase(chipIds.get(i))) {
                        return chipCodes.get(i);
                    }
                }
                return code;
            } else {
                return chip;
            }
        }
        return code;
    }

    /**
     * 获取Identify
     *
     * @return 格式：
     * 软件类型_软件运行终端_系统平台_芯片平台_方案商代码_方案平台_工厂代码_软件版本号
     * 软件类型：默认 M（描述：软件类型）
     * 软件运行平台：默认 V（描述：软件运行平台）
     * 系统平台：A00（描述：系统平台）
     * 芯片平台：（描述：芯片平台）
     * 方案商代码：D000（描述：方案供应商代码）
     * 方案平台：00（描述：方案平台）
     * 工厂代码：M000（描述：工厂代码）
     * 软件版本号
     */
    public static String getIdentify(Context context, String mSoftwaretypes,
                                     String mProductTypes, String os, String IcChip, String mVersionTag) {
        // Resolved first because getIcChipCode needs it when IcChip is empty.
        String providerCode = getSolutionProvider(context); // 方案商代码
        // Segments are appended back to back with no separator. With every optional argument
        // empty, provider "D000", system code "A00", chip code "0000" and version code 12, the
        // result is "MVA000000D00000M00012".
        StringBuffer identifyBuff = new StringBuffer();
        // 软件类型
        identifyBuff.append(TextUtils.isEmpty(mSoftwaretypes) ? "M" : mSoftwaretypes);
        // 软件运行平台
        identifyBuff.append(TextUtils.isEmpty(mProductTypes) ? "V" : mProductTypes);
        // 系统版本号
        identifyBuff.append(TextUtils.isEmpty(os) ? getSystemCode(context,
                "ANDROID") : getSystemCode(context, os));
        // 芯片标示
        identifyBuff.append(getIcChipCode(context, IcChip, providerCode));
        // 方案商代码
        identifyBuff.append(providerCode);
        // 方案平台
        identifyBuff.append("00");
        // 厂商标示
        identifyBuff.append("M000");
        // 版本号
        identifyBuff.append(TextUtils.isEmpty(mVersionTag) ? getAppVersionTag(context) : mVersionTag);
        return identifyBuff.toString();
    }

    /**
     * Returns the app's version code as text. Only when that text is empty does it fall back to
     * the version name with its dots removed, cut to nine characters when it reaches ten or more,
     * so "1.2.3" becomes "123".
     */
    private static String getAppVersionTag(Context context) {
        // 优先使用版本号作为版本标识
        String version = String.valueOf(PackageUtil.getAppVersionCode(context));
        if (TextUtils.isEmpty(version)) {
            // 如果版本号为空，则使用去掉点号的版本名
            version = PackageUtil.getAppVersionName(context).replace(".", "");
            // 版本名最多取9位
            if (version.length() >= 10) {
                version = version.substring(0, 9);
            }
        }
        return version;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of input. Both checked
     * exceptions are rethrown unchecked because every Java platform must provide MD5 and UTF-8.
     */
    private static String md5Hex(String input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");

            byte[] bytes = digest.digest(input
                    .getBytes("UTF-8"));

            StringBuilder builder = new StringBuilder(
                    2 * bytes.length);
            for (byte element : bytes) {
                // Pads bytes below 16 so each byte takes two characters: 0x0a becomes "0a", not
                // "a".
                if ((element & 0xFF) < 16)
                    builder.append("0");
                builder.append(Integer
                        .toHexString(element & 0xFF)
                );
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Hashes a JSON object of Build fields plus the telephony device id into an MD5 hex string,
     * using the android_id secure setting when the telephony id is empty.
     */
    public static String getDeviceID(Context context) {
        String deviceID = "";

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("product", Build.PRODUCT);
            jsonObj.put("model", Build.MODEL);
            jsonObj.put("serial", Build.SERIAL);
            jsonObj.put("brand", Build.BRAND);
            jsonObj.put("id", Build.ID);
            jsonObj.put("manufacturer", Build.MANUFACTURER);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (TextUtils.isEmpty(imei)) {
                imei = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }
            jsonObj.put("device_id", imei);

            deviceID = md5Hex(jsonObj.toString());
        } catch (Exception ex) {
            // Any failure, such as a SecurityException when the phone-state permission is missing,
            // leaves the empty string as the result instead of a hash.
            ex.printStackTrace();
        }

        return deviceID;
    }

    /**
     * 方案商代码
     */
    public static String getSolutionProvider(Context context) {
        try {
            // Reads the solutionProvider meta-data from this app's own manifest entry.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                String solutionProvider = info.metaData.getString("solutionProvider");
                if (!TextUtils.isEmpty(solutionProvider)) {
                    // Only the part before the first underscore is kept, so "D005_abc" yields
                    // "D005".
                    if (solutionProvider.contains("_")) {
                        return solutionProvider.split("_")[0];
                    } else {
                        return solutionProvider;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing meta-data, an empty value or any lookup error all give "D000".
        return "D000";
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static void setManufacturer(String manufacturer) {
        IdentifyUtil.manufacturer = manufacturer;
    }
}
