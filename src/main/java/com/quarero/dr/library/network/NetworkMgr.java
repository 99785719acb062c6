/*
 * Tracks whether the active network is a connected Wi-Fi link, a connected mobile link or neither,
 * and tells registered observers when that changes. The single instance registers a broadcast
 * receiver for connectivity changes at construction. Each broadcast recomputes the status with
 * updateStatus and calls notifyObservers only when the value differs from the stored one.
 * Observers also get the current value as soon as they are added, and stop or init drops them all.
 */
package com.quarero.dr.library.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMgr {

  public static final int NETWORK_NONE = -1;
  public static final int NETWORK_3G_4G = 0;
  public static final int NETWORK_WIFI = 1;

  private Context context;
  private ConnectivityManager connectivityManager;
  private List<INetworkObserver> observers;
  private BroadcastReceiver connectivityReceiver;
  /**
   * Kept as the last reported value, so repeated broadcasts with the same state notify nobody.
   */
  private int networkStatus = NETWORK_NONE;
  private static NetworkMgr instance = null;

  public interface INetworkObserver {
    void update(int status);
  }

  private NetworkMgr(Context context) {
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Computed before the receiver is registered, so observers added later start from this value.
    networkStatus = updateStatus();

    this.context = context;
    observers = new ArrayList<INetworkObserver>();

    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          int status = updateStatus();
          if (networkStatus != status) {
            networkStatus = status;
            notifyObservers(networkStatus);
          }
        }
      }
    };

    context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Returns null until getInstance(Context) or init has run.
   */
  public static NetworkMgr getInstance() {
    return instance;
  }


  public static NetworkMgr getInstance(Context ctx) {
    if (instance == null) {
      instance = new NetworkMgr(ctx);
    }

    return instance;
  }

  /**
   * Always builds a new instance, replacing any earlier one, which is stopped first.
   */
  public static void init(Context ctx) {
    // Stopping the old instance unregisters its receiver and clears its observers, which are not
    // carried over to the new one.
    if (instance != null) {
      instance.stop();
    }
    instance = new NetworkMgr(ctx);
  }

  public synchronized void addObserver(INetworkObserver o) {
    // Null and already registered observers are ignored; the first update runs while this object's
    // lock is held.
    if (!observers.contains(o) && o != null) {
      observers.add(o);
      o.update(networkStatus);
    }
  }

  public synchronized void deleteObserver(INetworkObserver o) {
    observers.remove(o);
  }

  public int getNetworkStatus() {
    return networkStatus;
  }

  private synchronized void notifyObservers(int status) {
    INetworkObserver o;
    List<INetworkObserver> oList = new ArrayList<INetworkObserver>();

    // The scan restarts from index 0 after each call (i++ takes -1 to 0) so observers added or
    // removed during update are still covered; oList keeps any observer from being told twice.
    for (int i = 0; i < observers.size(); i++) {
      // With observers A and B the indices visited are 0, 0, 1, 0, 1: A notified, A skipped, B
      // notified, A and B skipped, then the loop ends.
      o = observers.get(i);
      if (!oList.contains(o)) {
        oList.add(o);
        o.update(status);
        i = -1;
      }
    }
  }

  public synchronized void stop() {
    observers.clear();

    // Nulling context makes a second stop skip unregisterReceiver.
    if (context != null) {
      context.unregisterReceiver(connectivityReceiver);
      context = null;
    }
  }

  public int updateStatus() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (info != null) {
      NetworkInfo.State state = info.getState();

      // Anything other than a connected Wi-Fi or mobile network, such as a connecting state or
      // another network type, counts as NETWORK_NONE.
      if (state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_WIFI) {
        return NETWORK_WIFI;
      } else if (state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_MOBILE) {
        return NETWORK_3G_4G;
      } else {
        return NETWORK_NONE;
      }

    } else {
      return NETWORK_NONE;
    }
  }
}
