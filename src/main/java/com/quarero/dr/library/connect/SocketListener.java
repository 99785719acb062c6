/*
 * Runs a background thread that connects to the device IP on port 3333 with a 5-second timeout and
 * reads its messages line by line. A line equal to <Cmd>3020</Cmd> marks the next line as a
 * reason, whose code is passed to Callback.onNotify on this thread. When the stream ends or I/O
 * fails, the loop waits 2 seconds and reconnects while listening stays true. stopListener clears
 * that flag and closes the socket so a blocked read returns.
 */
package com.quarero.dr.library.connect;

import android.util.Log;

import com.blankj.utilcode.utils.CloseUtils;
import com.quarero.dr.library.adapter.DeviceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 监听设备推送的消息，收到Cmd 3020时把后续一行中的错误码回调出去
 */

public class SocketListener extends Thread {
    private static final String TAG = "SocketListener.java";

    private static final int PORT = 3333;
    private static final int CONNECT_TIMEOUT = 5000;

    private Callback callback;

    private Thread listenerThread;
    private volatile boolean listening;
    private volatile Socket socket;

    public SocketListener(Callback callback) {
        listening = true;
        this.callback = callback;
    }

    private void readCommands(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        boolean isFindCmd = false;
        // Returns to run when the device closes the stream (readLine gives null) or listening
        // turns false.
        while (listening) {
            String line = reader.readLine();

            if (line != null) {
                Log.d(TAG, "line:" + line);
                line = line.trim();
                if (line.equals("<Cmd>3020</Cmd>")) {
                    isFindCmd = true;
                } else if (isFindCmd) {
                    try {
                        // The tags are cut by length, not checked: "<Reason>12</Reason>" has
                        // length 19, start 8, end 19 - 9 = 10, giving "12". A bad line is logged
                        // and the flag still resets.
                        int start = "<Reason>".length();
                        int end = line.length() - "</Reason>".length();
                        String reasonCode = line.substring(start, end);
                        Log.d(TAG, "Find CMD:" + reasonCode);
                        callback.onNotify(Integer.parseInt(reasonCode));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d(TAG, "onNotify error:" + ex.getMessage());
                    }
                    isFindCmd = false;
                }
            } else {
                break;
            }
        }
    }

    @Override
    public void run() {
        InputStream is = null;

        while (listening) {
            try {
                Log.d(TAG, "socket connecting...");
                socket = new Socket();
                // The device IP is read on every attempt, so a reconnect uses the current value.
                socket.connect(new InetSocketAddress(DeviceFactory.getInstance().mDeviceIp, PORT), CONNECT_TIMEOUT);
                Log.d(TAG, "socket connected...");
                is = socket.getInputStream();
                readCommands(is);

            } catch (IOException ex) {
                ex.printStackTrace();

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Pause between attempts keeps a refused or dropped connection from being retried
                // in a tight loop.
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void startListener() {
        Log.d(TAG, "startListener...");
        listening = true;
        // Each instance can be started only once; ConnectService makes a new one for every start.
        start();

    }

    public void stopListener() {
        Log.d(TAG, "stopListener...");
        listening = false;
        // 线程可能尚未创建socket
        if (socket == null) {
            return;
        }
        try {
            // Closing the socket makes a blocked readLine throw, which run catches; the loop then
            // ends after its sleep because listening is false.
            socket.shutdownInput();
            socket.shutdownOutput();
        } catch (IOException ex) {
            // An unconnected or closed socket cannot be shut down; it is still closed below.
            ex.printStackTrace();
        } finally {
            CloseUtils.closeIO(socket);
        }
    }

    /**
     * Called on the listener thread, not the main thread.
     */
    public interface Callback {
        abstract void onNotify(int code);
    }
}
