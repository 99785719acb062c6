/*
 * Keeps the device link watched by pinging its address on a background timer, reports a disconnect
 * after repeated failed pings, and prepares the device by fetching all of its settings. One Timer,
 * created in the constructor, runs every heartbeat task. onDeviceReady swaps in a new task, and
 * onDeviceDisconnected clears the miss count.
 */
package com.quarero.dr.library.connect.custom;

import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.connect.ConnectService;
import com.quarero.dr.library.connect.ConnectState;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.dr.utils.TimaUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CusConnectService extends ConnectService {
    /**
     * With the 5000 ms interval, a device that never answers is reported on the sixth run, 30
     * seconds after onDeviceReady.
     */
    private static final int MAX_MISSED_HEARTBEATS = 6;
    private static final int HEARTBEAT_INTERVAL_MS = 5000;
    /**
     * Volatile because the timer thread writes it and onDeviceDisconnected resets it from another
     * thread. Only a successful ping or a disconnect sets it back to 0.
     */
    private volatile int missedHeartbeats = 0;
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    public CusConnectService()  {
        super();
        // A single timer thread serves the service's whole life, and each ready adds a task to it.
        heartbeatTimer = new Timer();
    }

    @Override
    protected void onDeviceReady() {
        // The task of an earlier ready is cancelled, so only one heartbeat counts the misses.
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        // Removes cancelled tasks from the timer's queue so that repeated readies do not leave
        // them stacked up.
        heartbeatTimer.purge();
        // Ping the device periodically; report a disconnect after too many consecutive failures
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                TimaLogUtil.i("==== Heartbeat ====");
                if (TimaUtil.isPingOk(DeviceFactory.getInstance().mDeviceIp)) {
                    missedHeartbeats = 0;
                } else {
                    missedHeartbeats++;
                    if (missedHeartbeats >= MAX_MISSED_HEARTBEATS) {
                        onConnectState(ConnectState.DEVICE_DISCONNECT);
                        // Stops pinging once the disconnect has been reported. Pings start again
                        // only when onDeviceReady schedules a new task.
                        this.cancel();
                    }
                }
            }
        };
        // The first run comes one interval after scheduling. Timer.schedule is fixed-delay, so a
        // slow ping pushes every later run back.
        heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
    }

    @Override
    protected void initDevice(final ICallbackListener listener) {
        TimaRequest getAllSettingsRequest = new TimaRequest();
        getAllSettingsRequest.context = this;
        TimaApi.getTimaApi().getAllSettings(getAllSettingsRequest, new ICallbackListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // The flag is set on failure as well as success, so it marks that the fetch
                // finished, not that it worked.
                TimaSettings.getInstance().mIsGetAllSettings = true;
                listener.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(TimaResponse timaResponse) {
                TimaSettings.getInstance().mIsGetAllSettings = true;
                listener.onSuccess(timaResponse);
            }
        });
    }

    @Override
    protected void onDeviceDisconnected() {

        missedHeartbeats = 0;
    }
}
