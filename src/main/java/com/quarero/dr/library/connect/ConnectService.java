/*
 * Drives a Wi-Fi connection to a device's access point as a started, unbound service; integer
 * commands from onStartCommand begin a connect, force a disconnect or re-post the current status.
 * Each step goes through onConnectState, which stores the ConnectState, publishes the coarser
 * CONNECT_STATUS over EventBus and triggers the next step: open Wi-Fi if needed, join the current
 * or saved network, confirm the phone shares the device's subnet, call the server check, then let
 * the subclass's initDevice finish through checkCallback. Wi-Fi broadcasts and 20-second Timer
 * tasks resume or abandon the pending step through the shared openingWifi and connectingAp flags,
 * and apRetryPending limits a failed check to one rejoin of the saved network. The network id of a
 * successful connection is kept in preferences for the next attempt, and a SocketListener runs
 * from the start of a connect until disconnect, handing device error codes to NovaErrorKit.
 */
package com.quarero.dr.library.connect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.NovaErrorKit;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.dr.utils.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 *     连接AP的过程：<br>
 *     1.连接AP——connectAp()<br>
 *     如果当前已连接上了AP，那么下一步检查AP是否就是准备连接的AP<br>
 *     如果没有连接上AP或者已经连接上的AP不是准备连接的AP，那么连接AP<br>
 *     2.检查AP——checkAp()<br>
 *     检查已经连接的AP是否是准备连接的AP<br>
 *     如果是，那么检查是否可连接后台服务<br>
 *     3.可连接后台服务——initDevice()<br>
 *     一般来讲，如果已经连接上了AP而且AP就是准备连接的AP，那么也是可连接后台服务的<br>
 *     但是也可能出现该AP不可用的情况，那么我们做该检查，如果可用，连接到后台服务，否则到1
 * </p>
 */
public abstract class ConnectService extends Service implements SocketListener.Callback {
    /** 连接对应的Extra */
    public static final String CONNECT_INTENT_EXTRA = "connect_extra";

    /** 开始连接 */
    public static final int INTENT_CONNECT = 1;
    /** 断开连接 */
    public static final int INTENT_DISCONNECT = 2;
    /** 获取当前状态 */
    public static final int INTENT_GET_CONNECT_STATUS = 3;

    /**
     * One background timer serves both timeouts; it is created in onCreate and cancelled and
     * nulled in onDestroy, after which connectAp and connectSavedNetwork skip scheduling. Its
     * tasks call onConnectState on the timer thread, not the main thread.
     */
    private Timer timer;
    private TimerTask openWifiTimeoutTask;
    /**
     * True only between a successful openWifi call and the enabled broadcast, the timeout or a
     * disconnect; the receiver ignores WIFI_STATE_ENABLED while it is false, so Wi-Fi turned on
     * some other way does not start a connect.
     */
    private boolean openingWifi = false;
    private TimerTask connectTimeoutTask;
    /**
     * True while a saved network is being joined; in that window a connected event is taken as
     * success and a not-connected event is not treated as a device disconnect, leaving the outcome
     * to the broadcast or connectTimeoutTask.
     */
    private boolean connectingAp = false;

    /**
     * 为true时，检查AP失败后不再重新连接保存的AP，而是直接告知检查失败
     */
    private boolean apRetryPending = false;
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver wifiReceiver;

    public static final long OPEN_WIFI_TIMEOUT = 20 * 1000;//20S打开wifi的超时
    public static final long CONNECT_AP_TIMEOUT = 20 * 1000;//20S连接AP的超时

    /**
     * Set by startSocketListener and cleared by stopSocketListener.
     */
    private SocketListener socketListener;

    /** 广播Action：发送SSID */
    public static final String ACTION_SEND_SSID = "com.quarero.forward.library.connect.ConnectService.ACTION_SEND_SSID";
    public static final String ACTION_SOCKET_LISTENER_NOTIFY  = "com.quarero.forward.library.connect.ConnectService.ACTION_SOCKET_LISTENER_NOTIFY";

    /**
     * Values posted to EventBus subscribers; a failure is posted as FAILURE followed at once by
     * NONE, so connectStatus does not rest at FAILURE.
     */
    public enum CONNECT_STATUS {
        /** 初始状态 */
        CONNECT_STATUS_NONE,
        /** 开始连接 */
        CONNECT_STATUS_BEGIN,
        /** 连接中 */
        CONNECT_STATUS_ING,
        /** 连接成功 */
        CONNECT_STATUS_SUCCESS,
        /** 连接失败 */
        CONNECT_STATUS_FAILURE,
        /** 断开连接 */
        CONNECT_STATUS_DISCONNECT
    }

    /**
     * 当前的连接状态
     */
    private ConnectState connectState = ConnectState.CONNECT_NONE;
    /**
     * 连接状态，默认未连接
     */
    private CONNECT_STATUS connectStatus = CONNECT_STATUS.CONNECT_STATUS_NONE;

    /**
     * Saved network ids start at 0; -1 means none, and disableApWifi only disables the network
     * when it is the one currently connected.
     */
    private int networkId = -1;//连接AP所对应的NetworkId

    /**
     * 发送SSID的广播
     *
     * @param networkId 对应的NetworkId
     */
    private void sendSsidBroadcast(int networkId) {
        String ssid = WifiUtils.getInstance().getSSID(networkId);
        // Sent through LocalBroadcastManager, so only receivers in this process see it; the SSID
        // travels in the "ssid" extra.
        Intent intent = new Intent(ACTION_SEND_SSID);
        intent.putExtra("ssid", ssid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 记录并通过EventBus发送连接状态
     */
    private void postConnectStatus(CONNECT_STATUS status) {
        // Null is ignored; otherwise the value is stored first so a later
        // INTENT_GET_CONNECT_STATUS re-posts the latest status.
        if (status != null) {
            connectStatus = status;
            EventBus.getDefault().post(status);
        }
    }

    /**
     * 保存ID
     *
     * @param networkId
     */
    private void saveNetworkId(int networkId) {
        // Same file and key that loadSavedNetworkId reads; apply writes asynchronously.
        SharedPreferences sp = getSharedPreferences("DR", MODE_PRIVATE);
        sp.edit().putInt("NETWORK_ID", networkId).apply();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Commands arrive only through start intents; binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();
        // Registered here so Wi-Fi and connectivity changes can mark the device disconnected even
        // before any connect command.
        registerWifiReceiver();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        unregisterWifiReceiver();
        EventBus.getDefault().unregister(this);
        // Stops the listener thread and closes its socket; onDeviceDisconnected is not called on
        // this path.
        stopSocketListener();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing or unknown extra reads as 0 and does nothing.
            switch (intent.getIntExtra(CONNECT_INTENT_EXTRA, 0)) {
                case INTENT_CONNECT:
                    retryConnect();
                    break;

                case INTENT_DISCONNECT:
                    disconnectDevice();
                    break;
                case INTENT_GET_CONNECT_STATUS:
                    postConnectStatus(connectStatus);
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startSocketListener() {
        // A stopped listener is dropped and a new instance made next time, because a Java Thread
        // cannot be started twice.
        if (socketListener == null) {
            socketListener = new SocketListener(this);
            socketListener.startListener();
        }
    }
    private void stopSocketListener() {
        if (socketListener != null) {
            socketListener.stopListener();
            socketListener = null;
        }
    }

    @Override
    public void onNotify(int code) {
        // Runs on the listener thread, with the code parsed from the device's 3020 message.
        NovaErrorKit.parse(this, code);

    }

    /**
     * 通知连接设备
     */
    private void retryConnect() {
        // CONNECT_AP, CHECK_AP, CONNECT_AP_SUCCESS and CHECK_AP_SUCCESS are ignored, so repeated
        // connect commands neither restart an attempt in progress nor redo a finished one.
        switch (connectState) {
            case CONNECT_NONE:
            case CONNECT_AP_FAILURE:
            case CHECK_AP_FAILURE:
            case DEVICE_DISCONNECT:
                //如果当前没有连接，或上次连接AP失败，或checkAp失败，或设备断开，那么需要再连接一次
                connectAp();
                break;
        }
    }

    /**
     * 断开设备——本质只要将连接状态更新为“设备断开”即可
     */
    private void disconnectDevice() {
        // Runs the full DEVICE_DISCONNECT cleanup even when nothing was connected.
        onConnectState(ConnectState.DEVICE_DISCONNECT);
    }

    /**
     * 注册Wifi状态变化的广播
     */
    private void registerWifiReceiver() {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        //连接网络状态变化广播
                        if (WifiUtils.getInstance().isWifiConnected()) {
                            // A connected event outside a join attempt is ignored, so only the
                            // attempt started by connectSavedNetwork is completed here.
                            if (connectingAp) {
                                //如果正在连接AP
                                connectingAp = false;
                                if (connectTimeoutTask != null) {
                                    //停止定时
                                    connectTimeoutTask.cancel();
                                    connectTimeoutTask = null;
                                }
                                //连接AP成功
                                onConnectState(ConnectState.CONNECT_AP_SUCCESS);
                            }
                        } else {
                            TimaLogUtil.d("== Wifi disconnected ==");
                            if (!connectingAp) {
                                //如果不是在连接AP，那么一般是在状态连接之后才会出现状态变为未连接的情况
                                onConnectState(ConnectState.DEVICE_DISCONNECT);
                            }
                        }

                        break;

                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        //WIFI状态变化广播
                        switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)) {
                            case WifiManager.WIFI_STATE_ENABLED:
                                if (openingWifi) {
                                    //如果正在打开Wifi
                                    openingWifi = false;
                                    if (openWifiTimeoutTask != null) {
                                        //停止定时
                                        openWifiTimeoutTask.cancel();
                                        openWifiTimeoutTask = null;
                                    }
                                    connectCurrentAp();
                                }
                                break;

                            case WifiManager.WIFI_STATE_DISABLED:
                                TimaLogUtil.d("== Wifi disconnected ==");
                                // Wi-Fi being switched off ends any connection or pending attempt,
                                // whatever the current state.
                                onConnectState(ConnectState.DEVICE_DISCONNECT);
                                break;
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // These are system broadcasts, so the receiver is registered on the service context rather
        // than with LocalBroadcastManager.
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * 注销Wifi的广播监听
     */
    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * 连接AP
     */
    private void connectAp() {
        // Posted before Wi-Fi is checked, so subscribers see BEGIN and ING and the socket listener
        // starts at the very beginning of an attempt.
        onConnectState(ConnectState.CONNECT_AP);

        if (WifiUtils.getInstance().isWifiEnabled()) {
            //如果开了Wifi，开始连接
            connectCurrentAp();

        } else {
            //没开Wifi，打开
            openingWifi = true;
            // openingWifi is set before this call, so an enabled broadcast arriving right away
            // still resumes the connect.
            if (WifiUtils.getInstance().openWifi()) {
                //成功调用打开Wifi，下面会有消息广播，在消息广播里面会继续连接
                if (openWifiTimeoutTask != null) {
                    //停掉之前的超时Task
                    openWifiTimeoutTask.cancel();
                }
                if (timer != null) {
                    //设置新的超时Task
                    openWifiTimeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            openingWifi = false;
                            onConnectState(ConnectState.DEVICE_DISCONNECT);
                        }
                    };
                    // If Wi-Fi is not enabled within OPEN_WIFI_TIMEOUT, the attempt ends as a full
                    // disconnect, not as CONNECT_AP_FAILURE.
                    timer.schedule(openWifiTimeoutTask, OPEN_WIFI_TIMEOUT);//20S后任务
                }
            } else {
                //没开调用打开WiFi的方法没成功直接告知连接失败
                openingWifi = false;
                onConnectState(ConnectState.DEVICE_DISCONNECT);
            }
        }
    }

    /**
     * 检查当前连接的WiFi，不是设备的AP则连接保存的AP
     */
    private void connectCurrentAp() {
        if (WifiUtils.getInstance().isWifiConnected()) {
            //如果连上了AP
            if (isSameSubnet()) {
                //如果就是准备连接的AP
                networkId = loadSavedNetworkId();
                // When the connected network is the saved one, apRetryPending is set so a failed
                // check reports CHECK_AP_FAILURE instead of rejoining the same network.
                if (networkId >= 0 && networkId == WifiUtils.getInstance().getNetworkId()) {
                    apRetryPending = true;
                }
                onConnectState(ConnectState.CONNECT_AP_SUCCESS);
            } else {
                //连接保存的AP
                connectSavedNetwork();
            }
        } else {
            //连接保存的AP
            connectSavedNetwork();
        }
    }

    /**
     * 连接上次保存的AP
     */
    private void connectSavedNetwork() {
        // This field is also what disableApWifi later compares against.
        networkId = loadSavedNetworkId();
        // -1 means no saved network, or one that no longer exists; the attempt then fails at once
        // with no timeout.
        if (networkId >= 0) {
            connectingAp = true;
            // Set before the join, so a check failure after this join ends the attempt instead of
            // joining again.
            apRetryPending = true;
            if (WifiUtils.getInstance().enableWifi(networkId)) {
                //成功调用开了这个Wifi，下面会有消息广播，在消息广播里面会有判断
                if (connectTimeoutTask != null) {
                    //停掉之前的超时Task
                    connectTimeoutTask.cancel();
                }
                if (timer != null) {
                    //设置新的超时Task
                    connectTimeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            connectingAp = false;
                            apRetryPending = false;
                            onConnectState(ConnectState.CONNECT_AP_FAILURE);
                        }
                    };
                    // If no connected broadcast clears connectingAp within CONNECT_AP_TIMEOUT, the
                    // task reports CONNECT_AP_FAILURE.
                    timer.schedule(connectTimeoutTask, CONNECT_AP_TIMEOUT);//20S后任务
                }
            } else {
                //没开调用打开WiFi的方法没成功直接告知连接失败
                connectingAp = false;
                apRetryPending = false;
                onConnectState(ConnectState.CONNECT_AP_FAILURE);
            }
        } else {
            onConnectState(ConnectState.CONNECT_AP_FAILURE);
        }
    }

    /**
     * 通过调用服务器的API检查是否能够到达服务器——连接之后肯定能到达，但是连接上AP到连接到后台服务需要时间
     */
    private void checkAp() {
        onConnectState(ConnectState.CHECK_AP);

        // A phone off the device's subnet fails at once, with no server request and without the
        // one rejoin handleCheckFailure would allow.
        if (isSameSubnet()) {
            //同一网段
            TimaApi.getTimaApi().checkDevice(new TimaRequest(), new ICallbackListener() {
                @Override
                public void onSuccess(TimaResponse response) {
                    // Server reachability alone is not success: the subclass's initDevice must
                    // call checkCallback for the attempt to reach CHECK_AP_SUCCESS.
                    initDevice(checkCallback);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    handleCheckFailure();
                }
            });
        } else {
            onConnectState(ConnectState.CHECK_AP_FAILURE);
        }
    }

    /**
     * Shared by every attempt; initDevice implementations report through it, and its failures
     * follow the same one-rejoin rule as the server check.
     */
    private ICallbackListener checkCallback = new ICallbackListener() {
        @Override
        public void onSuccess(TimaResponse response) {
            onConnectState(ConnectState.CHECK_AP_SUCCESS);
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            handleCheckFailure();
        }
    };

    /**
     * 连接状态改变
     *
     * @param connectState
     */
    protected void onConnectState(ConnectState connectState) {
        // Stored before the switch because branches call back into onConnectState
        // (CONNECT_AP_SUCCESS leads to checkAp, which sets CHECK_AP), so the innermost call leaves
        // the final value.
        this.connectState = connectState;
        TimaLogUtil.d("++++ onConnect() - mConnectState: " + this.connectState);

        // CHECK_AP has no case and posts nothing.
        switch (this.connectState) {
            case CONNECT_NONE:
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_NONE);
                break;

            case CONNECT_AP_FAILURE:
            case CHECK_AP_FAILURE:
            {
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_FAILURE);
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_NONE);
            }
            break;

            case DEVICE_DISCONNECT:
                // A pending AP connect or Wi-Fi opening ends here too, so no later Wi-Fi event or
                // timeout resumes it after the disconnect.
                connectingAp = false;
                apRetryPending = false;
                openingWifi = false;
                if (connectTimeoutTask != null) {
                    connectTimeoutTask.cancel();
                    connectTimeoutTask = null;
                }
                if (openWifiTimeoutTask != null) {
                    openWifiTimeoutTask.cancel();
                    openWifiTimeoutTask = null;
                }
                // DISCONNECT is posted only while mIsConnected is set, as CHECK_AP_SUCCESS does;
                // NONE is posted in every case.
                if (TimaSettings.getInstance().mIsConnected) {
                    TimaSettings.getInstance().mIsConnected = false;
                    postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_DISCONNECT);
                }

                stopSocketListener();
                // The engine is uninitialised before the subclass hook runs, and the device's
                // network is disabled last, only if it is still the connected one.
                DeviceFactory.getInstance().getEngine().uninit();
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_NONE);

                onDeviceDisconnected();
                disableApWifi();
                break;

            case CONNECT_AP:
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_BEGIN);
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_ING);
                startSocketListener();
                break;

            case CONNECT_AP_SUCCESS:
                //连接AP成功之后需要检查是否可以去到后台服务
                checkAp();
                break;

            case CHECK_AP_SUCCESS:
                onDeviceReady();
                // Runs after onDeviceReady and stores the network now in use for
                // connectSavedNetwork on the next attempt.
                saveCurrentNetworkId();
                TimaSettings.getInstance().mIsConnected = true;
                PreferencesUtil.getInstance(this).putBoolean("DEVICE_CONNECTED", true);
                postConnectStatus(CONNECT_STATUS.CONNECT_STATUS_SUCCESS);
                break;
        }
    }

    /**
     * 设备初始化。子类实现此方法，以完成需要的动作。请必须调用回调接口，否则后续动作无效。<br>
     *     子类重写此方法时，请参考checkCallback回调接口，即收到服务器消息后尝试设备初始化，而不是收到服务器消息之后直接认为设备准备好
     * @param callbackListener
     */
    protected abstract void initDevice(ICallbackListener callbackListener);

    /**
     * 设备断开。在此进行所需处理。
     */
    protected abstract void onDeviceDisconnected();

    /**
     * Called on CHECK_AP_SUCCESS, before the network id is saved and before SUCCESS is posted.
     */
    protected abstract void onDeviceReady();

    /**
     * 保存当前连接的NetworkId
     */
    private void saveCurrentNetworkId() {
        networkId = WifiUtils.getInstance().getNetworkId();
        saveNetworkId(networkId);
    }

    /**
     * 从SP读取NetworkId，不存在时返回-1
     * @return
     */
    private int loadSavedNetworkId() {
        SharedPreferences sp = getSharedPreferences("DR", MODE_PRIVATE);
        int networkId = sp.getInt("NETWORK_ID", -1);
        // A stored id that WifiUtils no longer finds is erased from preferences so it is not tried
        // again.
        if (!WifiUtils.getInstance().isNetworkIdExists(networkId)) {
            saveNetworkId(-1);
            networkId = -1;
        }
        return networkId;
    }

    /**
     * Compares everything up to the last dot of the phone's Wi-Fi IP with the start of the device
     * IP from DeviceFactory; an empty phone IP, or one with no dot, gives false.
     */
    private boolean isSameSubnet() {
        boolean ret = false;

        String deviceIp = DeviceFactory.getInstance().mDeviceIp;
        String myIp = WifiUtils.getInstance().getWifiIP();
        TimaLogUtil.d("Device IP:" + deviceIp + ", My IP:" + myIp);
        if (!TextUtils.isEmpty(myIp)) {
            //检测连接的Wifi是否就是指定的Wifi
            String subnetAddress;
            int indexOfDot = myIp.lastIndexOf(".");
            if (indexOfDot != -1) {
                // The dot is kept, so 192.168.1. does not match a device at 192.168.10.x.
                subnetAddress = myIp.substring(0, indexOfDot + 1);

                if (deviceIp.startsWith(subnetAddress)) {
                    //如果就是准备连接的AP
                    ret = true;
                }
            }
        }

        return ret;
    }

    private void disableApWifi() {
        // The stored id must be the network currently connected, so a network the user switched to
        // meanwhile is left enabled.
        if (networkId >= 0 && WifiUtils.getInstance().getNetworkId() == networkId) {
            WifiUtils.getInstance().disableWifi(networkId);
        }
    }

    private void handleCheckFailure() {
        // Example: phone on another network, saved network joined (flag set), check fails, giving
        // CHECK_AP_FAILURE. Phone on the device's subnet under a different network id (flag
        // clear), check fails, giving one join of the saved network; a further failure then ends
        // the attempt.
        if (apRetryPending) {
            apRetryPending = false;
            onConnectState(ConnectState.CHECK_AP_FAILURE);
        } else {
            connectSavedNetwork();
        }
    }

    class NoOpCallbackListener implements ICallbackListener {
        @Override
        public void onSuccess(TimaResponse response) {
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
        }
    }
}
