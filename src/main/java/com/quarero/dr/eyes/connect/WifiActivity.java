/*
 * Shows nearby Wi-Fi access points in a pull-to-refresh list and lets the user join, inspect,
 * disconnect from or forget them. Scans are started through WifiManager, and the scan-results
 * broadcast triggers loadScanResults, which builds and sorts ScanItem rows on a worker thread and
 * hands them to the adapter on the main thread through a Handler. Wi-Fi on/off broadcasts switch
 * between the list and a status message, while supplicant and network-state broadcasts update the
 * matching row's state in place. A tap branches on whether the network is saved and connected.
 */
package com.quarero.dr.eyes.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the list's item-click listener; the package-private wifiManager and
 * loadScanResults are used by PasswordConnectCallback.
 */
public class WifiActivity extends TimaActivity implements AdapterView.OnItemClickListener {
    private TextView messageView;
    private SwipeRefreshLayout refreshLayout;
    private ListView wifiList;
    private Handler handler;
    private ResultAdapter wifiAdapter;
    private ScanResultComparator scanSorter;
    /**
     * Set true in startScan and in loadScanResults, and cleared once loadScanResults has read the
     * results.
     */
    private boolean scanning;
    private BroadcastReceiver wifiStateReceiver;
    private BroadcastReceiver scanReceiver;
    private BroadcastReceiver supplicantReceiver ;
    private LocationManager locationManager;
    /**
     * True only while the latest supplicant broadcast reported ERROR_AUTHENTICATING;
     * onDetailedStateChanged reads it to tell an authentication failure from a general connect
     * failure. The disconnect and forget dialog actions reset it.
     */
    private boolean authError = false;
    /**
     * Package-private so PasswordConnectCallback can pass it to Connector.connectWifi.
     */
    WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        // Created on the main thread, so runnables posted to it from the loader thread run where
        // the adapter and views may be touched.
        handler = new Handler();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.wifi_swipe);
        wifiList = (ListView) findViewById(R.id.wifi_list);
        messageView = (TextView) findViewById(R.id.wifi_msg);

        wifiList.setOnItemClickListener(this);

        // The adapter is filled only in loadScanResults; until then the list is empty.
        wifiAdapter = new ResultAdapter(this);
        wifiList.setAdapter(wifiAdapter);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanSorter = new ScanResultComparator();
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        // Fires after each completed scan and rebuilds the rows from the system's latest results.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    loadScanResults();
                }
            }
        };

        // On ENABLED a scan starts only if location is ready; otherwise isLocationReady has
        // already shown its message. DISABLING and DISABLED both empty the list and show the
        // disabled status; other states such as ENABLING or UNKNOWN are ignored.
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch(state){
                    case WifiManager.WIFI_STATE_ENABLED:
                        showResultList();
                        startRefreshing();
                        if(isLocationReady())
                            startScan();
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiAdapter.clear();
                        showStatus(getString(R.string.wifi_disabled));
                        break;
                }
            }
        };

        // Turns supplicant and network broadcasts into one DetailedState for
        // onDetailedStateChanged. SUPPLICANT_CONNECTION_CHANGE_ACTION is registered, but its case
        // does nothing.
        supplicantReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action){
                    case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                        break;
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(newState);
                        // -1 is the fallback when the broadcast carries no error extra, which
                        // leads to the default branch.
                        int errCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                        switch (errCode){
                            case WifiManager.ERROR_AUTHENTICATING:
                                // authError must be set before the call, because
                                // onDetailedStateChanged reads it to choose STATE_AUTH_FAILED over
                                // STATE_CONNECT_FAILED.
                                authError = true;
                                onDetailedStateChanged(NetworkInfo.DetailedState.FAILED);
                                break;
                            default:
                                authError = false;
                                onDetailedStateChanged(detailedState);
                                break;
                        }
                        break;
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        onDetailedStateChanged(netInfo.getDetailedState());
                        break;
                }
            }
        };

        // Registration happens before ensureWifiEnabled below, so the WIFI_STATE_ENABLED broadcast
        // caused by switching Wi-Fi on here is not missed.
        registerReceivers();

        // Pull-to-refresh repeats the startup checks; when Wi-Fi was only just switched on, the
        // scan comes from wifiStateReceiver once the ENABLED broadcast arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean ready = ensureWifiEnabled();
                if(ready&&isLocationReady())
                    startScan();
            }
        });

        // ensureWifiEnabled returns true as soon as enabling is requested, not once Wi-Fi is on.
        // On the ready path the system's cached results are shown first, and a fresh scan later
        // replaces them through scanReceiver.
        boolean ready = ensureWifiEnabled();
        if(ready&&isLocationReady()){
            loadScanResults();
            startScan();
        }
    }

    /**
     * Finds the row of the current connection by SSID, which also resets every other row to
     * STATE_SAVED, then maps the state onto it. States not listed, for example IDLE or SCANNING,
     * leave the matched row unchanged. CONNECTED also reloads the whole list so sorting and the
     * connected marking are recomputed.
     */
    private void onDetailedStateChanged(NetworkInfo.DetailedState state) {
        ScanItem item = refreshScanResults(Connector.removeQuotedString(wifiManager.getConnectionInfo().getSSID()));

        if (item != null) {
            switch (state) {
                case CONNECTING:
                    item.state = ScanItem.STATE_CONNECTING;
                    break;
                case AUTHENTICATING:
                    item.state = ScanItem.STATE_AUTHENTICATING;
                    break;
                case OBTAINING_IPADDR:
                    item.state = ScanItem.STATE_OBTAINING_IP;
                    break;
                case CONNECTED:
                    item.state = ScanItem.STATE_CONNECTED;
                    loadScanResults();
                    break;
                case DISCONNECTED:
                    item.state = ScanItem.STATE_SAVED;
                    break;
                case FAILED:
                case BLOCKED:
                    // FAILED and BLOCKED share one case, and authError picks the label. Example: a
                    // wrong PSK arrives as ERROR_AUTHENTICATING, is passed on as FAILED with
                    // authError true, and the row shows authentication failed.
                    if(authError)
                        item.state = ScanItem.STATE_AUTH_FAILED;
                    else
                        item.state = ScanItem.STATE_CONNECT_FAILED;
                    break;
            }

            // The list is redrawn only when a row matched the connection SSID.
            wifiAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceivers in onCreate, so the receivers stay active for the whole
        // activity lifetime, including while it is in the background.
        unregisterReceivers();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScanItem item = wifiAdapter.getItem(position);
        if(item == null) return;

        // A saved and connected row opens the details dialog with a disconnect button. Any other
        // saved row opens the dialog with forget and connect buttons. Unsaved rows go straight to
        // connectScanItem.
        if (item.saved) {
            switch (item.state){
                case ScanItem.STATE_CONNECTED:
                    showConnectedDialog(item);
                    break;
                default:
                    showSavedDialog(item);
                    break;
            }
        } else {
            connectScanItem(item);
        }
    }

    /**
     * Resets the state of every item whose SSID differs from the given one.
     * @param ssid SSID of the current connection
     * @return the item with the given SSID, or null
     */
    public ScanItem refreshScanResults(String ssid) {
        // A null SSID becomes "" so equals cannot throw; because doFilter drops results with empty
        // SSIDs, no row matches then and every row is reset to STATE_SAVED.
        if(ssid == null)
            ssid = "";
        int count = wifiAdapter.getCount();
        ScanItem connected = null;
        for(int i=0;i<count;i++){
            ScanItem item = wifiAdapter.getItem(i);
            if(item != null){
                // doFilter keeps one result per SSID, so at most one row can match here.
                if(ssid.equals(item.scanResult.SSID)){
                    connected = item;
                }else {
                    item.state = ScanItem.STATE_SAVED;
                }
            }
        }

        return connected;
    }

    /**
     * Chooses how to connect from the row's security type. Open networks connect at once with a
     * null password. WEP and PSK networks first ask for a password through
     * PasswordConnectCallback. Any other type gets a toast and the system Wi-Fi settings; EAP
     * never reaches here because doFilter removed it.
     */
    private void connectScanItem(ScanItem item) {
        final ScanResult scanResult = item.scanResult;

        switch (item.security) {
            case Connector.SECURITY_NONE:
            // The toast reports only whether Connector accepted the request; the real outcome
            // arrives later through supplicantReceiver.
            if(Connector.connectWifi(wifiManager, scanResult, null)){
                ToastUtil.showToast(this, getString(R.string.connecting_please_wait));
            }else {
                ToastUtil.showToast(this, getString(R.string.connecting_failed));
            }
            break;
            case Connector.SECURITY_WEP:
            case Connector.SECURITY_PSK:
                // The same string serves as both the input hint and the empty-input tip, so an
                // empty submission shows it as a toast.
                showPasswordDialog(scanResult.SSID, getString(R.string.wifi_input_psw), getString(R.string.wifi_input_psw),
                        new PasswordConnectCallback(this, scanResult));
                break;


            default:
                ToastUtil.showToast(this, getString(R.string.unknown_security_type));
                openWifiSettings();
                break;
        }
    }

    private void showStatus(String status) {
        showStatusToast(status, true);
    }

    /**
     * Builds the password dialog by showing an empty AlertDialog and replacing its window content
     * with a custom layout. Cancel dismisses and passes whatever was typed to onCancel; Sure
     * validates first and calls onSubmit only for valid input.
     */
    private void showPasswordDialog(final String ssid, final String pwdHint,
                                   final String emptyTip, final PasswordDialogCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(this).show();
        final View content = LayoutInflater.from(this).inflate(R.layout.wifi_pwd_input_dialog, null, false);

        TextView titleView = (TextView)content.findViewById(R.id.wifi_dialog_pwd_title);
        titleView.setText(ssid);

        final EditText passwordInput = (EditText)content.findViewById(R.id.wifi_dialog_pwd);

        if(!TextUtils.isEmpty(pwdHint))
            passwordInput.setHint(pwdHint);

        Button btnCancel = (Button) content.findViewById(R.id.btn_cancel);
        Button btnSure = (Button) content.findViewById(R.id.btn_sure);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel(passwordInput.getText().toString());
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = passwordInput.getText().toString();
                // When emptyTip is empty this check is skipped, and an empty password falls
                // through to the length check below.
                if(!TextUtils.isEmpty(emptyTip)&&TextUtils.isEmpty(password)){
                    ToastUtil.showToast(WifiActivity.this, emptyTip);
                    return;
                }
                // Passwords shorter than 8 characters are refused before any connect attempt; for
                // example "abc1234" (7 characters) shows the not-enough toast and keeps the dialog
                // open.
                if(password.length()<8) {
                    ToastUtil.showToast(WifiActivity.this, getString(R.string.wifi_input_pwd_not_enough));
                    return;
                }

                dialog.dismiss();
                callback.onSubmit(password);
            }
        });

        Window window = dialog.getWindow();
        if(window != null) {
            // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own content has no text field, which
            // would keep the keyboard from the EditText in the swapped-in layout; clearing it and
            // asking for SOFT_INPUT_STATE_VISIBLE lets the keyboard open.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // With a null background, only the custom layout's own drawing is visible.
            window.setBackgroundDrawable(null);
            window.setContentView(content);
        }
    }

    /**
     * Swaps the list for the message view and stops the refresh spinner; toast decides whether the
     * same text is also shown as a toast.
     */
    private void showStatusToast(String status, boolean toast) {
        stopRefreshing();
        if(toast){
            ToastUtil.showToast(this, status);
        }
        refreshLayout.setVisibility(View.GONE);
        messageView.setText(status);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The comparator holds the configured-network list only while one sort runs and drops it
     * afterwards.
     */
    private void sortResults(List<ScanItem> scanResults) {
        scanSorter.loadConfiguredNetworks(wifiManager);
        Collections.sort(scanResults, scanSorter);
        scanSorter.clearConfiguredNetworks();
    }

    /**
     * No-op base for password dialog results; subclasses override what they need. As a non-static
     * inner class, each subclass instance needs an enclosing WifiActivity.
     */
    class PasswordDialogCallback {
        public void onSubmit(String password) {

        }

        public void onCancel(String password) {

        }
    }

    /**
     * Raw Comparator whose compare casts both arguments to ScanItem, so it must only sort ScanItem
     * lists.
     */
    class ScanResultComparator implements Comparator {
        private List<WifiConfiguration> configuredNetworks;

        private boolean isConfigured(ScanItem item) {
            if (configuredNetworks != null) {
                for (WifiConfiguration configuredNetwork : configuredNetworks) {
                    if (Connector.isSameWifi(configuredNetwork, item.scanResult)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Orders rows in three steps. A row whose state is above STATE_CONNECTING (authenticating,
         * auth failed, obtaining IP, connect failed or connected) comes first. Otherwise saved
         * rows come before unsaved ones. Ties go by signal, stronger first.
         */
        public int compareItems(ScanItem item, ScanItem item2) {
            int result = -1;

            if(item.state > ScanItem.STATE_CONNECTING){
                result = -1;
            }else if(item2.state > ScanItem.STATE_CONNECTING){
                result = 1;
            }else {
                if (item.saved && item2.saved) {
                    // The arguments are swapped so that stronger signals sort first: with item at
                    // -50 dBm and item2 at -70 dBm, compareSignalLevel(-70, -50) is negative, so
                    // item comes first.
                    result = WifiManager.compareSignalLevel(item2.scanResult.level, item.scanResult.level);
                } else if (item.saved) {
                    result = -1;
                }
                else if(item2.saved){
                    result = 1;
                }
                else {
                    result = WifiManager.compareSignalLevel(item2.scanResult.level, item.scanResult.level);
                }
            }

            return result;
        }

        public void clearConfiguredNetworks() {
            this.configuredNetworks = null;
        }

        /**
         * getConfiguredNetworks can return null, for example while Wi-Fi is off; isConfigured then
         * treats it as having no saved networks.
         */
        public void loadConfiguredNetworks(WifiManager wifiManager) {
            this.configuredNetworks = wifiManager.getConfiguredNetworks();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((ScanItem) obj1, (ScanItem) obj2);
        }
    }

    /**
     * Posted to the view's queue, so the spinner changes on the UI thread after any work already
     * queued there.
     */
    private void startRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
    }

    private void stopRefreshing() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * From API 23 Android returns no scan results while location is off. When neither the network
     * nor the GPS provider is on, this shows a message and reports not ready. A null
     * locationManager or an older API counts as ready.
     */
    private boolean isLocationReady(){
        if(Build.VERSION.SDK_INT >= 23) {
            if (locationManager != null&&!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    &&!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showStatus(getString(R.string.system_limited_open_gps));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when Wi-Fi is already on or the enable request was accepted. It returns false
     * only when setWifiEnabled refuses, and then the disabled status is shown.
     */
    private boolean ensureWifiEnabled() {
        if (!wifiManager.isWifiEnabled()) {
            if (!wifiManager.setWifiEnabled(true)) {
                showStatus(getString(R.string.wifi_disabled));
                return false;
            }
        }
        return true;
    }

    /**
     * Results arrive later through scanReceiver, which calls loadScanResults; the spinner stays on
     * until that load finishes.
     */
    private void startScan(){
        showResultList();
        startRefreshing();

        scanning = true;
        wifiManager.startScan();
    }

    /**
     * Results are read, filtered, wrapped and sorted on a new thread, and only the adapter update
     * is posted back through handler, since the views belong to the main thread. Package-private
     * so PasswordConnectCallback can trigger a reload.
     */
    final void loadScanResults() {
        new Thread(){
            @Override
            public void run() {
                scanning = true;

                if(!scanning)
                    return;
                scanning = false;

                // doFilter edits this list in place, leaving at most one non-EAP result for each
                // non-empty SSID.
                List<ScanResult> results = wifiManager.getScanResults();
                doFilter(results);
                WifiInfo currentConnectionInfo = wifiManager.getConnectionInfo();
                String currentSSID = null;
                SupplicantState currentState = null;
                if(currentConnectionInfo != null) {
                    // The SSID and the supplicant state are read once here and compared against
                    // every result below.
                    currentSSID = Connector.removeQuotedString(currentConnectionInfo.getSSID());
                    currentState = currentConnectionInfo.getSupplicantState();
                }

                final List<ScanItem> items = new ArrayList<>();
                for(ScanResult result:results){
                    ScanItem item = new ScanItem(result);
                    items.add(item);
                    // A row is marked connected only when its SSID equals the current SSID and the
                    // supplicant has reached COMPLETED. During intermediate states it keeps
                    // STATE_SAVED until supplicant broadcasts update it.
                    if(currentSSID != null &&
                            currentState != null && result.SSID.equals(currentSSID)
                            && currentState == SupplicantState.COMPLETED){
                        item.state = ScanItem.STATE_CONNECTED;
                    }
                }

                sortResults(items);

                // Runs on the main thread. Wi-Fi is checked again because it may have been turned
                // off while the worker ran; if it is off, the list stays empty and the disabled
                // status is shown without a toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRefreshing();

                        wifiAdapter.clear();
                        if (wifiManager.isWifiEnabled()) {
                            wifiAdapter.addAll(items);
                            // An empty result, whether nothing was heard or everything was
                            // filtered out, switches to the retry message.
                            if (wifiAdapter.getCount() == 0) {
                                showStatus(getString(R.string.no_wifi_ap_found_retry));
                            } else {
                                showResultList();
                            }
                        }
                        else {
                            showStatusToast(getString(R.string.wifi_disabled), false);
                        }
                    }
                });
            }
        }.start();
    }

    private void showResultList() {
        messageView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so wifiStateReceiver also runs soon after
     * registration with the current state, and on ENABLED it shows the list and may start a scan.
     */
    private void registerReceivers() {
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        IntentFilter supplicantFilter = new IntentFilter();
        supplicantFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicantFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(supplicantReceiver, supplicantFilter);
    }

    /**
     * Must mirror registerReceivers; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private void unregisterReceivers() {
        unregisterReceiver(supplicantReceiver);
        unregisterReceiver(scanReceiver);
        unregisterReceiver(wifiStateReceiver);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the system settings screen in its own task rather than on this
     * activity's back stack.
     */
    private void openWifiSettings() {
        Intent iWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        iWifiSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iWifiSettings);
    }


    /**
     * Like clickMsg and clickWifiSettings, it is public and takes a single View, the form used by
     * android:onClick handlers.
     */
    public void clickBack(View view) {
        finish();
    }

    /**
     * Tapping the status message retries the same checks as pull-to-refresh.
     */
    public void clickMsg(View view) {
        boolean ready = ensureWifiEnabled();
        if(ready&&isLocationReady())
            startScan();
    }

    public void clickWifiSettings(View view) {
        openWifiSettings();
    }

    /**
     * Shrinks the list in place to one result per SSID, keeping the strongest signal and skipping
     * empty SSIDs and EAP networks. Example: "Home" seen at -70 and then at -55 keeps -55, and at
     * equal levels the first one seen stays. A null list is left as it is.
     */
    public void doFilter(List<ScanResult> scanResults) {
        if(scanResults != null){
            HashMap<String, ScanResult> filter = new HashMap<>();

            ScanResult result;
            ScanResult stored;
            for(ScanResult scanResult:scanResults){
                if(TextUtils.isEmpty(scanResult.SSID))
                    continue;
                result = scanResult;
                stored = filter.get(result.SSID);
                // The EAP test below runs on whichever result wins here. If a stronger result for
                // the SSID is EAP, it is not stored and the earlier weaker one stays in the map.
                if(stored != null&&stored.level >= result.level){
                    result = stored;
                }

                // skip EAP networks
                if(Connector.SECURITY_EAP != Connector.getSecurity(result))
                    filter.put(result.SSID, result);
            }
            // HashMap values come back in no set order, so the caller must sort afterwards, as
            // loadScanResults does.
            scanResults.clear();
            scanResults.addAll(filter.values());
        }
    }

    /**
     * Resource id 0 is passed because getView inflates wifi_item itself.
     */
    class ResultAdapter extends ArrayAdapter<ScanItem> {
        private LayoutInflater inflater;
        private Resources resources;

        public ResultAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;


            // New rows get a ViewHolder stored as the view's tag; recycled rows reuse theirs,
            // which avoids repeated findViewById calls.
            if (convertView == null) {
                view = inflater.inflate(R.layout.wifi_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.ssidView = (TextView) view.findViewById(R.id.wifi_ssid);
                viewHolder.infoView = (TextView) view.findViewById(R.id.wifi_info);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.wifi_icon);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            // Text colours are reset below on every bind because a recycled row may still carry
            // the connected colour from another position.
            viewHolder = (ViewHolder) view.getTag();

            // default as not connected.
            viewHolder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_normal));
            viewHolder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_normal));

            ScanItem item = getItem(position);
            if (item != null) {
                ScanResult scanResult = item.scanResult;

                viewHolder.ssidView.setText(scanResult.SSID);
                // Saved rows show their connection state, while unsaved rows show the security
                // label, so state changes appear as text only on saved rows.
                if(item.saved){
                    switch (item.state){
                        case ScanItem.STATE_SAVED:
                            viewHolder.infoView.setText(R.string.saved);
                            break;
                        case ScanItem.STATE_CONNECTING:
                            viewHolder.infoView.setText(R.string.connecting);
                            break;
                        case ScanItem.STATE_AUTHENTICATING:
                            viewHolder.infoView.setText(R.string.checking_password);
                            break;
                        case ScanItem.STATE_AUTH_FAILED:
                            viewHolder.infoView.setText(R.string.authentication_failed);
                            break;
                        case ScanItem.STATE_OBTAINING_IP:
                            viewHolder.infoView.setText(R.string.obtaining_ip_address);
                            break;
                        case ScanItem.STATE_CONNECT_FAILED:
                            viewHolder.infoView.setText(R.string.connecting_failed);
                            break;
                        case ScanItem.STATE_CONNECTED:
                            viewHolder.infoView.setText(R.string.connected);
                            // set as connected.
                            viewHolder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_connected));
                            viewHolder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_connected));

                            break;
                    }
                }else {
                    viewHolder.infoView.setText(item.securityText);
                }
                // The icon was chosen by resolveSignal at construction, so it reflects the signal
                // at the time the list was loaded.
                viewHolder.iconView.setImageResource(item.iconRes);

            }else {
                viewHolder.ssidView.setText("UNKNOWN");
                viewHolder.infoView.setText("UNKNOWN");
                viewHolder.iconView.setImageResource(R.mipmap.wifi_icon_n_0);
            }

            return view;
        }

        class ViewHolder {
            TextView ssidView;
            TextView infoView;
            ImageView iconView;
        }
    }

    /**
     * Wraps one ScanResult with values derived once at construction: security type, label, signal
     * icon and text, and whether a saved configuration exists. It is a non-static inner class
     * because its constructor uses the activity's wifiManager and getString.
     */
    class ScanItem {
        /**
         * The numeric order matters: ScanResultComparator puts any state above STATE_CONNECTING
         * first, so any new state must be numbered with that in mind.
         */
        public static final int STATE_SAVED=0;
        public static final int STATE_CONNECTING=1;
        public static final int STATE_AUTHENTICATING=2;
        public static final int STATE_AUTH_FAILED=3;
        public static final int STATE_OBTAINING_IP=4;
        public static final int STATE_CONNECT_FAILED=5;
        public static final int STATE_CONNECTED=6;

        public int state = STATE_SAVED;

        public ScanResult scanResult;
        public int security;
        /**
         * True when Connector finds a saved configuration for the result. It decides between state
         * text and security label in the list, and which dialog a tap opens.
         */
        private boolean saved;
        public String securityText;
        public String signalText;
        public int iconRes;

        /**
         * security must be set first because securityLabel and resolveSignal both read it;
         * resolveSignal also fills signalText as a side effect.
         */
        public ScanItem(ScanResult result){
            scanResult = result;
            security = Connector.getSecurity(scanResult);
            securityText = securityLabel();
            iconRes = resolveSignal();
            saved = Connector.getWifiConfiguration(wifiManager, result) != null;
        }

        private String securityLabel(){
            String label;
            switch (security){
                case Connector.SECURITY_NONE:
                    label = "OPEN";
                    break;
                case Connector.SECURITY_EAP:
                    label = "EAP";
                    break;
                case Connector.SECURITY_PSK:
                    label = "PSK";
                    break;
                case Connector.SECURITY_WEP:
                    label = "WEP";
                    break;
                default:
                    label = "UNKNOWN";
                    break;
            }
            return label;
        }

        /**
         * Example: an RSSI that falls in bucket 3 on a PSK network gives the strong signal text
         * and wifi_icon_s_3. The default branch uses the open-network zero icon.
         */
        private int resolveSignal(){
            int icon;
            // Maps the RSSI into 5 buckets, 0 to 4. Open networks (SECURITY_NONE) use the "n" icons
            // and all others use the "s" icons.
            int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
            switch (level){
                case 0:
                    signalText = getString(R.string.wifi_weakest);
                    icon = security==Connector.SECURITY_NONE?R.mipmap.wifi_icon_n_0:R.mipmap.wifi_icon_s_0;
                    break;
                case 1:
                    signalText = getString(R.string.wifi_weak);
                    icon = security==Connector.SECURITY_NONE?R.mipmap.wifi_icon_n_1:R.mipmap.wifi_icon_s_1;
                    break;
                case 2:
                    signalText = getString(R.string.wifi_normal);
                    icon = security==Connector.SECURITY_NONE?R.mipmap.wifi_icon_n_2:R.mipmap.wifi_icon_s_2;
                    break;
                case 3:
                    signalText = getString(R.string.wifi_strong);
                    icon = security==Connector.SECURITY_NONE?R.mipmap.wifi_icon_n_3:R.mipmap.wifi_icon_s_3;
                    break;
                case 4:
                    signalText = getString(R.string.wifi_strongest);
                    icon = security==Connector.SECURITY_NONE?R.mipmap.wifi_icon_n_4:R.mipmap.wifi_icon_s_4;
                    break;
                default:
                    signalText = getString(R.string.wifi_unknown);
                    icon = R.mipmap.wifi_icon_n_0;
                    break;
            }
            return icon;
        }
    }

    /**
     * Info dialog for the connected row, showing its state, signal and security text. Sure
     * disconnects through Connector, clears authError and reloads the list; Cancel only closes the
     * dialog.
     */
    private void showConnectedDialog(ScanItem item){
        final AlertDialog dialog = new AlertDialog.Builder(this).show();
        final View content = LayoutInflater.from(this).inflate(R.layout.wifi_connected_info_dialog, null, false);

        TextView titleView = (TextView)content.findViewById(R.id.wifi_dialog_pwd_title);
        TextView statusView = (TextView)content.findViewById(R.id.wifi_dialog_status);
        TextView signalView = (TextView)content.findViewById(R.id.wifi_dialog_single);
        TextView secureView = (TextView)content.findViewById(R.id.wifi_dialog_security);

        titleView.setText(item.scanResult.SSID);
        statusView.setText(R.string.status_connected);
        // signalText and securityText were computed when the list was loaded, not when the dialog
        // opens.
        signalView.setText(getString(R.string.signal_is) + item.signalText);
        secureView.setText(getString(R.string.security_is) + item.securityText);

        Button btnCancel = (Button) content.findViewById(R.id.btn_cancel);
        Button btnSure = (Button) content.findViewById(R.id.btn_sure);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authError = false;
                Connector.disConnectWifi(wifiManager, false);
                loadScanResults();
            }
        });

        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(null);
            window.setContentView(content);
        }
    }

    /**
     * Info dialog for a saved row that is not connected. Here Cancel forgets the network through
     * Connector.removeWifi and reloads the list. Sure calls connectWifi with a null password and
     * only redraws; row states then follow the supplicant broadcasts.
     */
    private void showSavedDialog(final ScanItem item){
        final AlertDialog dialog = new AlertDialog.Builder(this).show();
        final View content = LayoutInflater.from(this).inflate(R.layout.wifi_saved_info_dialog, null, false);

        TextView titleView = (TextView)content.findViewById(R.id.wifi_dialog_pwd_title);
        TextView statusView = (TextView)content.findViewById(R.id.wifi_dialog_status);
        TextView signalView = (TextView)content.findViewById(R.id.wifi_dialog_single);
        TextView secureView = (TextView)content.findViewById(R.id.wifi_dialog_security);

        titleView.setText(item.scanResult.SSID);
        statusView.setText(R.string.status_saved);
        signalView.setText(getString(R.string.signal_is) + item.signalText);
        secureView.setText(getString(R.string.security_is) + item.securityText);


        Button btnCancel = (Button) content.findViewById(R.id.btn_cancel);
        Button btnSure = (Button) content.findViewById(R.id.btn_sure);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authError = false;
                Connector.removeWifi(wifiManager, item.scanResult);
                loadScanResults();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Connector.connectWifi(wifiManager, item.scanResult, null);
                wifiAdapter.notifyDataSetChanged();
            }
        });

        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(null);
            window.setContentView(content);
        }
    }
}
