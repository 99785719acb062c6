/*
 * Sets up process-wide services at startup and handles disconnecting from a device. Two local
 * broadcasts, ACTION_DISCONNECT and ACTION_SWITCH_DEVICE, both lead to disConnect. disConnect may
 * first query the recording state and start recording, and then starts the connect service with a
 * disconnect request. The resulting connection status arrives through EventBus. The static flags
 * shared between the receiver and the subscriber then decide what happens next: open
 * ConnectActivity, do nothing, or show a toast and return to MainActivity.
 */
package com.quarero.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.utils.Utils;
import com.quarero.dr.eyes.MainActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.dao.MediaDataAccess;
import com.quarero.dr.eyes.play.ConnectActivity;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.connect.ConnectService;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.library.manager.HttpGetProfileV3;
import com.quarero.dr.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PluginHelper {
    /**
     * Makes lazyInit() run MediaConfig.init only on its first call.
     */
    public static boolean lazyInit = false;
    public final static String ACTION_DISCONNECT = "com.quarero.forward.eyes.PluginActivity.ACTION_DISCONNECT";
    public final static String ACTION_SWITCH_DEVICE = "com.quarero.forward.eyes.PluginActivity.ACTION_SWITCH_DEVICE";
    //表示是否是切换设备,如果是切换设备,就需要跳转的连接界面,否则跳转到首页面
    public static boolean switchDevice = false;
    public static boolean openLiveVideo = false;
    //表示是否需要跳转到连接页面
    private static boolean mRequestJumpConnect = false;

    /**
     * An anonymous subscriber registered with EventBus in init. ThreadMode.MAIN delivers status
     * events on the main thread, where toasts and activity starts are made.
     */
    private static Object connectStatusSubscriber = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(final ConnectService.CONNECT_STATUS status) {
            switch (status) {
                case CONNECT_STATUS_FAILURE:
                    ToastUtil.showToast(App.app, R.string.device_connecting_fail);
                    break;
                case CONNECT_STATUS_DISCONNECT:
                    // True only after a switch-device broadcast. It is cleared on the first
                    // disconnect, so any later disconnect is treated as unexpected and returns to
                    // MainActivity with a toast.
                    if (mRequestJumpConnect) {
                        mRequestJumpConnect = false;
                        if (switchDevice) {
                            Intent intent = new Intent(App.app, ConnectActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.app.startActivity(intent);
                        }
                    } else {
                        //弹出提示，设备已经断开连接
                        ToastUtil.showToast(App.app, R.string.plugin_disconnect_prompt);
                        Intent intent = new Intent(App.app, MainActivity.class);
                        // NEW_TASK is required because the start comes from the application
                        // context rather than an activity. CLEAR_TOP removes activities stacked
                        // above an existing MainActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        App.app.startActivity(intent);

                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static BroadcastReceiver mPluginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_DISCONNECT:
                    // The extra defaults to false, so the sender must set "direct" to skip the
                    // recording check.
                    boolean direct = intent.getBooleanExtra("direct", false);
                    //断开连接
                    disConnect(direct);
                    break;
                case ACTION_SWITCH_DEVICE:
                    // 设置接收切换设备的标记
                    mRequestJumpConnect = true;
                    switchDevice = true;
                    openLiveVideo = true;
                    disConnect(false);
                    //切换连接设备
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every path ends in exactly one sendDisConnect. A direct request, or no current connection,
     * sends it at once. Otherwise the recording status is fetched first.
     */
    private static void disConnect(boolean directly) {
        if (directly || !TimaSettings.getInstance().mIsConnected) {
            sendDisConnect();
            return;
        }

        //得到当前的录制状态
        TimaApi.getTimaApi().getRecordStatus(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                //断开
                sendDisConnect();
            }

            @Override
            public void onSuccess(TimaResponse timaResponse) {
                // Outcomes: if recording, disconnect. If connected but not recording, start
                // recording and then disconnect whether that succeeds or fails. If neither holds,
                // disconnect.
                if (TimaSettings.getInstance().mIsRecording) {
                    //断开
                    sendDisConnect();
                } else if (TimaSettings.getInstance().mIsConnected) {
                    // 未在录制时先开始录制,再断开
                    TimaApi.getTimaApi().startRecord(new TimaRequest(), new ICallbackListener() {
                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            sendDisConnect();
                        }

                        @Override
                        public void onSuccess(TimaResponse timaResponse) {
                            sendDisConnect();
                        }
                    });
                } else {
                    sendDisConnect();
                }
            }
        });
    }

    /**
     * Called from App.onCreate after App.app is set. Calling it twice would register
     * connectStatusSubscriber again, which EventBus rejects.
     */
    public static void init() {
        //Utils初始化
        Utils.init(App.app);
        MediaDataAccess.init(App.app);
        //HttpGetProfileV3
        HttpGetProfileV3.getInstance(App.app);

        //EventBus 注册
        EventBus.getDefault().register(connectStatusSubscriber);
        registerBroadcast();
    }

    /**
     * Defers MediaConfig.init until first use. Later calls return without doing anything.
     */
    public static void lazyInit() {
        if (!lazyInit) {
            lazyInit = true;
            MediaConfig.init();
        }
    }

    /**
     * Both actions share one filter, so the single receiver gets both and tells them apart by
     * action.
     */
    private static void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DISCONNECT);
        intentFilter.addAction(ACTION_SWITCH_DEVICE);
        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver. A
        // global sendBroadcast with these actions does not.
        LocalBroadcastManager.getInstance(App.app).registerReceiver(mPluginBroadcastReceiver, intentFilter);
    }

    private static void sendDisConnect() {
        Intent intent = DeviceFactory.getInstance().getConnectIntent(App.app);
        // The service is started with connect_extra set to INTENT_DISCONNECT. Both disconnect
        // paths above end here.
        intent.putExtra(ConnectService.CONNECT_INTENT_EXTRA, ConnectService.INTENT_DISCONNECT);
        App.app.startService(intent);
    }

    private void unRegisterBroadcast() {
        LocalBroadcastManager.getInstance(App.app).unregisterReceiver(mPluginBroadcastReceiver);
    }
}
