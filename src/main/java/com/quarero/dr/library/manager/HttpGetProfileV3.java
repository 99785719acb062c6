/*
 * Posts a JSON profile of the phone, and of a connected recorder when preferences mark one, to
 * profileUrl, then stores the token and two integer values the server returns. The single instance
 * registers a NetworkMgr observer in its constructor. That observer calls requestGetProfile once
 * at registration if a network is up, and again whenever the status changes to Wi-Fi or mobile.
 * requestGetProfile builds the body and doHttpPost sends it asynchronously. The response callback
 * then hands the body text to saveProfileResponse, which writes into PreferencesUtil.
 */
package com.quarero.dr.library.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.utils.AppUtils;
import com.quarero.dr.library.network.NetworkMgr;
import com.quarero.dr.utils.OKHttpUtil;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.dr.utils.TimaUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetProfileV3 {
    /**
     * Where the profile is posted; a setting, so that another server can be used.
     */
    public static String profileUrl = "https://profile.example/api/getProfileV3";
    private static HttpGetProfileV3 instance = null;
    /**
     * Holds the application context from getInstance, so the singleton keeps no Activity alive.
     */
    private Context appContext = null;

    private HttpGetProfileV3(Context context) {
        appContext = context;
        // Registration may post at once: addObserver reports the current status immediately, so
        // with a network up, requestGetProfile runs before getInstance has stored the instance.
        registerWifiListener();
    }

    private void saveProfileResponse(String result) {
        if (result != null) {
            try {
                // All three values are read before any is written, so a body that is not JSON or
                // lacks a key throws here and leaves the stored preferences unchanged.
                JSONObject jsonObject = new JSONObject(result);
                String token = jsonObject.getString("token");
                int heartBeatFrequence = jsonObject.getInt("heartBeatFrequence");
                int drivingCurbsUpdatedTime = jsonObject.getInt("drivingCurbsUpdatedTime");

                PreferencesUtil.getInstance(appContext).putString("token", token);
                PreferencesUtil.getInstance(appContext)
                        .putInt("heartBeatFrequence", heartBeatFrequence);
                PreferencesUtil.getInstance(appContext)
                        .putInt("drivingCurbsUpdatedTime", drivingCurbsUpdatedTime);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void doHttpPost(String url, String bodyString) {
        // Declares the body as UTF-8 JSON; a failed call is only logged, and nothing is sent again
        // until the next qualifying network change.
        final MediaType mediaType = MediaType.parse("application/json;charset=utf-8");

        final RequestBody requestBody = RequestBody.create(mediaType, bodyString);

        final Request request = new Request.Builder().url(url).post(requestBody).build();

        OKHttpUtil.enqueue(request, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpGetProfileV3", "doHttpPost onFailure " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs in the callback rather than on the caller's thread; string() reads the
                // whole body into memory before parsing.
                saveProfileResponse(response.body().string());
            }
        });

    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their
     * context.
     */
    public static synchronized HttpGetProfileV3 getInstance(Context context) {
        if (instance == null) {
            instance = new HttpGetProfileV3(context.getApplicationContext());
        }
        return instance;

    }

    /**
     * Each call adds a new anonymous observer, so calling this beyond the constructor makes every
     * qualifying change post one more time.
     */
    public void registerWifiListener() {
        NetworkMgr mgr = NetworkMgr.getInstance(appContext);
        mgr.addObserver(new NetworkMgr.INetworkObserver() {
            @Override
            public void update(int status) {
                switch (status) {
                    // Losing the network sends nothing; the next switch to Wi-Fi or mobile posts
                    // the profile.
                    case NetworkMgr.NETWORK_NONE:
                        break;
                    case NetworkMgr.NETWORK_WIFI:
                    case NetworkMgr.NETWORK_3G_4G:
                        // Catching here keeps an error in building the post from escaping into
                        // NetworkMgr's notification loop.
                        try {
                            requestGetProfile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Posts the phone profile, and the connected device profile if any, to the server.
     */
    public void requestGetProfile() {

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("apkVersion", AppUtils.getAppVersionName(appContext));
            jsonObject.put("cid", "");
            jsonObject.put("deviceModuleType", android.os.Build.MODEL);
            jsonObject.put("deviceOsType", "ANDROID");
            jsonObject.put("deviceOsVersion", android.os.Build.VERSION.RELEASE);
            jsonObject.put("deviceSeriesNo", TimaUtil.getMobileSeriesNo(appContext));
            jsonObject.put("deviceType", "MOBILE");
            jsonObject.put("moduleInfo", "");
            jsonObject.put("packageName", "com.quarero.dr.vizen");
            jsonObject.put("userName", "");
            jsonObject.put("icChip", "NTFF");
            jsonObject.put("solutionProvider", "D037");
            jsonObject.put("manufacturer", "M040");

            // connectedDevice is always sent; it stays an empty object when DEVICE_CONNECTED is
            // false or unset.
            JSONObject jsonDevice = new JSONObject();
            IdentifyManager identifyManager = new IdentifyManager(appContext);
            boolean isDeviceConnected = PreferencesUtil.getInstance(appContext).getBoolean("DEVICE_CONNECTED", false);

            if (isDeviceConnected) {
                jsonDevice.put("apkVersion", AppUtils.getAppVersionName(appContext));
                jsonDevice.put("cid", "");
                jsonDevice.put("dealer", "");
                jsonDevice.put("dealerCityName", "");
                jsonDevice.put("dealerContactNo", "");
                jsonDevice.put("dealerMaintenanceNo", "");
                jsonDevice.put("dealerProvinceName", "");
                jsonDevice.put("deviceModuleType", "");
                jsonDevice.put("deviceOsType", "LINUX");
                jsonDevice.put("deviceOsVersion", "");
                jsonDevice.put("deviceSeriesNo", TimaUtil.getDeviceSeriesNo(appContext));
                jsonDevice.put("deviceType", "TACHOGRAPH");
                jsonDevice.put("firmwareVersion", "");
                jsonDevice.put("icChip", "NTFF");
                jsonDevice.put("icChipModuleType", "");
                // Joins fixed vendor segments with the app version digits, as built by
                // IdentifyManager.
                jsonDevice.put("identificationCode", identifyManager.getIdentifyCode());
                jsonDevice.put("imsi", "");
                jsonDevice.put("manufacturer", "M040");
                jsonDevice.put("phoneNumber", "");
                jsonDevice.put("solutionProvider", "D037");
                jsonDevice.put("userName", "");
            }
            jsonObject.put("connectedDevice", jsonDevice);

            // Logs the full body, serial numbers included, before sending.
            TimaLogUtil.d("getProfileV3(): " + jsonObject.toString());

            // Returns right after queuing; the new token is stored only once saveProfileResponse
            // runs.
            this.doHttpPost(profileUrl, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
