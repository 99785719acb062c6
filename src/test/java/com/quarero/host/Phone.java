/*
 * Drives the app from outside inside a Robolectric test. boot sets the process-wide settings
 * before the application exists. The Wi-Fi methods fill the shadowed WifiManager and
 * ConnectivityManager and then broadcast the change, and launch resolves and starts the launcher
 * activity. From then on every settle, waitFor and user action runs step, which moves the main
 * looper's clock by the real time since the last step. follow then turns the activity starts,
 * service starts and finishing activities the app recorded into lifecycle calls on the stack and
 * services fields. boot must come first, and shutdown ends the run.
 */
package com.quarero.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: what the phone and Android do around the app under Robolectric. It starts a
 * fresh app process, gives the phone a Wi-Fi link to the dashcam's network, launches the launcher
 * activity, follows the activities and services the app starts, runs the main looper in real time
 * and applies a user's taps and back presses.
 */
public class Phone {
    /** The dashcam's Wi-Fi network, saved on the phone with network id 0. */
    public static final String DASHCAM_SSID = "DASHCAM_STANDIN";
    /**
     * Listed in scan results with only "[ESS]" as capabilities, so it reads as an open network.
     */
    public static final String OTHER_OPEN_SSID = "CoffeeShop";
    /**
     * Listed with WPA2-PSK capabilities; joinDashcamWifi never saves a configuration for it.
     */
    public static final String OTHER_SECURED_SSID = "HomeNetwork";

    /**
     * The dashcam's address in dotted form; phoneIp derives the phone's own address from it, so
     * its last part must be a number.
     */
    public final String deviceIp;
    /** Prints each screen that opens or closes (the start's output). */
    public boolean verbose;
    /**
     * Set by boot; every system service this class uses is fetched from it.
     */
    public Application app;
    public WifiManager wifiManager;
    /**
     * Activity controllers in start order, the last one on top; startActivity pushes, finish and
     * destroy remove, and follow scans it for finishing activities.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of a service reuses the created instance and only
     * delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The request behind each activity started for a result, so finish can hand that activity's
     * result to the one below it.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> startedFor = new HashMap<>();
    /**
     * Shared by all services and incremented before use, so the first start anywhere gets id 1,
     * the next 2, and so on.
     */
    private int startId;
    /**
     * Wall-clock time of the previous step, so each step moves the looper clock by exactly the
     * real time that passed.
     */
    private long lastTick;

    /**
     * Private so instances come only from boot, which does the setup the other methods rely on.
     */
    private Phone(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Starts the app process: the device address and the profile server are settings made before
     * the application is created (the test class runs with a lazily created application).
     */
    public static Phone boot(String deviceIp, String profileUrl) throws Exception {
        Phone phone = new Phone(deviceIp);
        AppProcess.reset();
        // The list is static, so toasts from an earlier boot in the same JVM would otherwise show
        // up in newToasts.
        ToastWatch.shown.clear();
        // Both settings are written before getApplication, because the lazily created application
        // is created there and code that runs at creation can then read them.
        com.quarero.dr.library.adapter.DeviceFactory.getInstance().mDeviceIp = deviceIp;
        com.quarero.dr.library.manager.HttpGetProfileV3.profileUrl = profileUrl;
        phone.app = RuntimeEnvironment.getApplication();
        AppProcess.allowSubscriberCalls();
        phone.wifiManager = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        // Granted up front, so the app's permission checks pass without any prompt.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The phone's decoder: every stream or file plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Seeds lastTick; left at 0, the first step would move the looper clock forward by the
        // whole epoch time.
        phone.lastTick = System.currentTimeMillis();
        return phone;
    }

    /**
     * Joins the dashcam's Wi-Fi: the network is saved (id 0), connected, the phone has an address
     * on the device's /24, and a scan shows it beside two other networks (one secured).
     */
    public void joinDashcamWifi() throws IOException {
        wifiManager.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // The saved configuration holds the SSID in quotes, while the scan result and the
        // connection info get the bare name.
        config.SSID = "\"" + DASHCAM_SSID + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = "\"12345678\"";
        // The returned id goes both to enableNetwork and into the connection info, so the saved
        // network and the connected one match.
        int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
        // The scan list is in place before connectWifi sends its broadcast, so a receiver that
        // scans on connect already sees it.
        setScanResults();
        connectWifi(DASHCAM_SSID, networkId, phoneIp());
    }

    /**
     * The phone's address on the dashcam's network: the device's /24, another host number.
     */
    public String phoneIp() {
        int dot = deviceIp.lastIndexOf('.');
        int last = Integer.parseInt(deviceIp.substring(dot + 1));
        return deviceIp.substring(0, dot + 1) + (last == 100 ? 101 : 100);
    }

    /**
     * Replaces the shadow's scan list; the dashcam has the strongest signal at -45 dBm, then the
     * secured network at -60 and the open one at -70.
     */
    public void setScanResults() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult(DASHCAM_SSID, "[WPA2-PSK-CCMP][ESS]", -45),
                scanResult(OTHER_OPEN_SSID, "[ESS]", -70),
                scanResult(OTHER_SECURED_SSID, "[WPA2-PSK-CCMP][ESS]", -60)));
    }

    private static ScanResult scanResult(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // Math.abs of the hash modulo 256 is printed as two hex digits, so each SSID keeps a
        // stable fifth octet; a hash of 300 gives 44, written 2c, and the BSSID 02:00:00:00:2c:01.
        result.BSSID = "02:00:00:00:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256) + ":01";
        result.capabilities = capabilities;
        result.level = level;
        // 2437 MHz is 2.4 GHz channel 6, the same for every entry.
        result.frequency = 2437;
        return result;
    }

    /** Makes the phone connected to a Wi-Fi network and announces it as Android does. */
    public void connectWifi(String ssid, int networkId, String ip) throws IOException {
        // A fresh WifiInfo on each call replaces the whole connection info, so nothing carries
        // over from an earlier network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setNetworkId(networkId);
        // getByName does no lookup for an address literal; a host name here would be resolved and
        // could throw UnknownHostException.
        shadowInfo.setInetAddress(InetAddress.getByName(ip));
        shadowInfo.setBSSID("02:00:00:00:00:01");
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        // Arguments in order: detailed state, type Wi-Fi, subtype 0, available, state connected.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Written by reflection so getTypeName returns "WIFI" for code that checks the network by
        // its type name.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        // The broadcast comes after both managers are updated, so a receiver that queries them
        // sees the new connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The Wi-Fi network is gone (the dashcam's access point switched off). */
    public void loseWifi() {
        leaveWifi(app);
    }

    /**
     * Static and given the application, so WifiService, which holds no Phone, can call it from
     * disconnect.
     */
    private static void leaveWifi(Application app) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Network id -1 marks the phone as connected to no saved network.
        shadowOf(info).setNetworkId(-1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity manager reports no connection, and the broadcast
        // that follows lets receivers notice.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The phone's Wi-Fi service where Robolectric's shadow does less than Android: each caller
     * gets its own list of scan results (the app filters it in place), and disconnect() leaves the
     * network. Named in the @Config of the tests and the start.
     */
    @Implements(WifiManager.class)
    public static class WifiService extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<ScanResult> getScanResults() {
            // Each call gets its own copy, so a caller removing entries in place leaves the stored
            // scan results whole for the next caller; a null list stays null.
            List<ScanResult> results = super.getScanResults();
            return results == null ? null : new ArrayList<>(results);
        }

        @Implementation
        protected boolean disconnect() {
            // Drops the connection as loseWifi does and reports success; the application comes
            // from RuntimeEnvironment because a shadow has no Phone.
            leaveWifi(RuntimeEnvironment.getApplication());
            return true;
        }
    }

    /** Launches the app's MAIN/LAUNCHER activity, as the home screen of the phone does. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only activities in the app's own package are queried, and the first match is used; an
        // empty result makes get(0) throw IndexOutOfBoundsException.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo info = found.get(0);
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        // Added as a launcher does; startActivity here reads only the CLEAR_TOP flag.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main, null);
        // Lets the first screen's posted work run before top is returned.
        settle(300);
        return top();
    }

    // ---------------------------------------------------------------- the main looper, in real time

    /** Runs the main looper in real time for about ms milliseconds. */
    public void settle(long ms) {
        // The do-while runs at least one step, so settle(0) still advances the looper once; with
        // the 5 ms sleep per step, settle(200) runs at most about 40 steps.
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // With a timeout of 0 the loop body never runs and the final check alone decides;
        // otherwise the condition is tested after every step and once more at the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    private void step() {
        long now = System.currentTimeMillis();
        // At least 1 ms, so two steps in the same millisecond still move the clock; for example, 7
        // ms since the last step idles the main looper for 7 ms and runs every message due in that
        // window.
        long elapsed = Math.max(1, now - lastTick);
        lastTick = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        // Runs after the clock moves, so starts and finishes posted by those messages are acted on
        // in the same step.
        follow();
        try {
            // The short sleep gives the app's background threads time to run between steps and
            // keeps looper time close to real time.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked for, and takes away what it finished. */
    private void follow() {
        // Repeats until a whole pass finds nothing, because starting an activity or service can
        // start or finish others, and the idle at the end of each pass runs what they posted.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Reached by reflection; each call pops the next recorded activity start together with
            // its request, and returns null when none is left.
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            ShadowActivity.IntentForResult started;
            while ((started = ReflectionHelpers.callInstanceMethod(instrumentation,
                    "getNextStartedActivityForResult")) != null) {
                startActivity(started.intent, started);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            // A copy is iterated because finish removes entries from the stack.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    finish(controller);
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startActivity(Intent intent, ShadowActivity.IntentForResult forResult) {
        ComponentName component = intent.getComponent();
        // Implicit intents and other packages' activities are only printed; nothing opens and the
        // stack stays as it was.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("[phone] outside the app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            // Loaded by name from the test class path; a class that cannot be found fails the run.
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The last stack entry of the same class, and everything above it, is destroyed before a
        // new instance is pushed. With the stack A, B, C, a CLEAR_TOP start of B destroys C and
        // then B and leaves A; with no match nothing is removed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    at = i;
                }
            }
            while (at >= 0 && stack.size() > at) {
                ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                destroy(above);
            }
        }
        // The caller is paused before the new activity is set up and stopped only after it is
        // resumed, the order Android uses.
        ActivityController<? extends Activity> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) {
            caller.pause();
        }
        if (verbose) {
            System.out.println("[phone] opens " + cls.getSimpleName());
        }
        // setup runs create, start, postCreate, resume and visible, so the new activity is already
        // resumed when it is pushed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        // Only starts made for a result, with a request code of 0 or more, are remembered; a plain
        // start has code -1.
        if (forResult != null && forResult.requestCode >= 0) {
            startedFor.put(controller.get(), forResult);
        }
        // A caller that called finish while starting the new screen is not stopped here; follow's
        // next pass stops and destroys it below the top and resumes nothing.
        if (caller != null && !caller.get().isFinishing()) {
            caller.stop();
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        stack.remove(controller);
        Activity activity = controller.get();
        if (verbose) {
            System.out.println("[phone] closes " + activity.getClass().getSimpleName());
        }
        // Computed after removal: an index equal to the new size means it was last, for example
        // index 2 in a stack that shrank to 2.
        boolean wasTop = index == stack.size();
        if (wasTop) {
            controller.pause();
        }
        // Removed whether or not the activity was on top, so a result from a screen closed
        // underneath is dropped.
        ShadowActivity.IntentForResult request = startedFor.remove(activity);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (request != null) {
                ShadowActivity shadow = shadowOf(activity);
                // The result code and data the closing activity set reach the activity below under
                // the original request intent, before that activity restarts and resumes.
                shadowOf(below.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
        }
        // Every finished activity ends with stop and destroy, on top or not.
        controller.stop().destroy();
    }

    /**
     * Used for CLEAR_TOP and shutdown: finish is called first so isFinishing is true during the
     * lifecycle calls, then the full pause, stop and destroy chain runs.
     */
    private void destroy(ActivityController<? extends Activity> controller) {
        startedFor.remove(controller.get());
        if (!controller.get().isFinishing()) {
            controller.get().finish();
        }
        controller.pause().stop().destroy();
    }

    private void startService(Intent intent) {
        // Only explicit service intents are handled; the component must be set.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The first start creates the service once; later starts only swap in the new
                // intent and deliver another start command, as Android does for a running service.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++startId);
    }

    public Service service(Class<? extends Service> cls) {
        // The first service that is an instance of cls, or null; if several match, the HashMap's
        // order decides which.
        for (ServiceController<? extends Service> controller : services.values()) {
            if (cls.isInstance(controller.get())) {
                return controller.get();
            }
        }
        return null;
    }

    /** Closes every screen and service, as the process ends. */
    public void shutdown() {
        // Activities are destroyed from the top down, then every service; clearing the map makes
        // any later start create services anew.
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        AppProcess.stopThreads();
    }

    // ---------------------------------------------------------------- the user

    public Activity top() {
        // Null before launch and after shutdown.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        // A new list in stack order, bottom first; changing it leaves the stack alone.
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            list.add(controller.get());
        }
        return list;
    }

    /** The dialog on top of the screen, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards and skips the dismissed ones, so
        // the newest dialog still showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // A showing dialog's decor view is searched first, else the top activity's; with
            // neither, there is no root.
            return dialog.getWindow().getDecorView();
        }
        Activity activity = top();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The view with that id name on the screen (the showing dialog first). */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        // An unknown name gives 0, and the first lookup then finds nothing.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View root = root();
        View found = id == 0 || root == null ? null : findOnScreen(root, id);
        // When a dialog shows but lacks the view, the activity beneath is searched too, so
        // controls behind a dialog stay reachable.
        if (found == null && dialog() != null && top() != null) {
            found = findOnScreen(top().getWindow().getDecorView(), id);
        }
        return (T) found;
    }

    /** The view with that id, one on screen first (pages off screen keep views with the same ids). */
    private static View findOnScreen(View root, int id) {
        // Collects every match depth-first and returns the first one that is on screen; if none
        // is, the first match in tree order, so hidden views can still be found.
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        for (View view : found) {
            if (onScreen(view)) {
                return view;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static boolean onScreen(View view) {
        // isShown needs this view and all its ancestors visible and attached; getGlobalVisibleRect
        // is false when the view is clipped away entirely, such as a page scrolled off screen.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Taps the view with that id name, as a finger would: only a shown, enabled view reacts. */
    public void tap(String idName) {
        View view = view(idName);
        if (view == null || !view.isShown() || !view.isEnabled()) {
            // The message carries the screen description, so a failing step shows what was there.
            throw new IllegalStateException("no tappable view " + idName + " on " + describe());
        }
        if (!view.isClickable()) {
            // A view that reads touches itself (a video surface) gets the finger's down and up.
            drag(idName, 0, 0);
            return;
        }
        // Calls the click listener directly, without touch events, then settles so the posted
        // results show.
        view.performClick();
        settle(200);
    }

    /** Taps the shown view whose text is exactly that (a list row, a tab, a button). */
    public void tapText(String text) {
        View view = findText(root(), text);
        if (view == null) {
            throw new IllegalStateException("no text \"" + text + "\" on " + describe());
        }
        View target = view;
        // Walks up from the matching text: at each level an AdapterView parent wins and gets an
        // item click at the row's position, otherwise a view with a listener or marked clickable
        // gets performClick. Reaching the root without either throws.
        while (target != null) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle(200);
                return;
            }
            if (target.hasOnClickListeners() || target.isClickable()) {
                target.performClick();
                settle(200);
                return;
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        throw new IllegalStateException("\"" + text + "\" cannot be tapped");
    }

    private static View findText(View view, String text) {
        // Prunes any subtree not on screen, so only visible text matches and the first one in tree
        // order is returned.
        if (view == null || !onScreen(view)) {
            return null;
        }
        // The whole text must equal the argument; partial matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(String idName, String text) {
        EditText edit = view(idName);
        // Sets the text without key events and without settling; a view that is not an EditText
        // fails with ClassCastException, and an unknown id with NullPointerException.
        edit.setText(text);
    }

    /** The back key: a showing dialog takes it first. */
    public void back() {
        // Only one of the two gets the key: the newest showing dialog, else the top activity.
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle(200);
    }

    /** Drags a finger over the view by dx, dy pixels (a pull or a page swipe). */
    public void drag(String idName, int dx, int dy) {
        View view = view(idName);
        // Centers the drag on the view: a width of 1000 and dx of -600 start at x 800 and end at
        // 200. A downward drag starts 5 px from the top, any other at mid height.
        float x = view.getWidth() / 2f - dx / 2f;
        float y = dy > 0 ? 5 : view.getHeight() / 2f;
        // All events share this down time; ten moves follow 16 ms apart and the up comes at 200
        // ms, so the gesture is spread out like a real one.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(300);
    }

    /** Turns the phone: the top activity gets the new configuration. */
    public void rotate(boolean landscape) {
        // Changes the resource qualifiers, then passes a copy of the current configuration with
        // the new orientation to the top activity, which Robolectric recreates or notifies
        // according to its manifest's configChanges.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        stack.get(stack.size() - 1).configurationChange(config);
        settle(200);
    }

    /** The toasts shown since the last call. */
    public List<String> newToasts() {
        // Copy and clear happen under the list's lock, so a toast added from another thread
        // between them is not lost.
        synchronized (ToastWatch.shown) {
            List<String> texts = new ArrayList<>(ToastWatch.shown);
            ToastWatch.shown.clear();
            return texts;
        }
    }

    /**
     * Notes each toast's text as it is shown (the app reuses one Toast and changes its text).
     * Named in the @Config of the tests and the start.
     */
    @Implements(Toast.class)
    public static class ToastWatch extends ShadowToast {
        /**
         * Static because each Toast gets its own shadow; show and newToasts both lock it.
         */
        static final List<String> shown = new ArrayList<>();

        @Implementation
        @Override
        protected void show() {
            // super.show runs first so the latest toast text is this one's, read at show time; a
            // reused Toast whose text changed is recorded once per show, with the text it had
            // then.
            super.show();
            synchronized (shown) {
                shown.add(ShadowToast.getTextOfLatestToast());
            }
        }
    }


    /** What the screen shows: the screen's name, then each visible text, control and its state. */
    public String describe() {
        // The activity's views come first, then the dialog's under a marker with a deeper indent;
        // Start's until step matches text in this output.
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("== ").append(activity == null ? "(no screen)" : activity.getClass().getSimpleName());
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append(" + dialog");
        }
        out.append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out, "  ");
        }
        if (dialog != null) {
            out.append("  -- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        // Skips a view that is not VISIBLE or has no visible area, together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only ids whose top byte is 0x7f, the package id of the app's own resources, get a name;
        // for example 0x7f0a0012 >>> 24 is 0x7f, while framework ids are left unnamed.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String hint = ((TextView) view).getHint() == null ? "" : " (" + ((TextView) view).getHint() + ")";
            String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : "";
            String disabled = view.isEnabled() ? "" : " (disabled)";
            // Empty text views without an id name are skipped; the rest print as name, quoted
            // text, hint, on or off for checkables, and a disabled mark.
            if (text.length() > 0 || name != null) {
                out.append(indent).append(name == null ? "" : "#" + name + " ").append('"').append(text)
                        .append('"').append(hint).append(state).append(disabled).append('\n');
            }
        } else if (name != null && (view.hasOnClickListeners() || !(view instanceof ViewGroup))) {
            // Other named views print with their class name only when they have a click listener
            // or are leaves, so plain layout containers stay out.
            out.append(indent).append('#').append(name).append(' ')
                    .append(view.getClass().getSimpleName()).append(video(view)).append('\n');
        }
        // Children keep the same indent, so the output stays flat apart from the dialog section.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    /** For a view that holds a MediaPlayer: whether it plays, and what (its data source). */
    private static String video(View view) {
        // Only fields declared by the view's own class are scanned, not superclass fields; the
        // first MediaPlayer with a data source gives its playing state and the source, read by
        // reflection.
        for (Field field : view.getClass().getDeclaredFields()) {
            if (field.getType() == MediaPlayer.class) {
                MediaPlayer player = ReflectionHelpers.getField(view, field.getName());
                DataSource source = player == null ? null : shadowOf(player).getDataSource();
                if (source != null) {
                    return (player.isPlaying() ? " playing " : " not playing ")
                            + ReflectionHelpers.getField(source, "dataSource");
                }
            }
        }
        return "";
    }

    /** Saves a PNG of the screen (needs the native graphics mode). */
    public void savePng(File file) throws IOException {
        View root = root();
        // Floors at 1, since createBitmap rejects a zero width or height, as before layout;
        // drawing real pixels needs the NATIVE graphics mode that Start sets.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Quality 100 has no effect on PNG, which is lossless; try-with-resources closes the file
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
