package com.quarero.host;

import android.app.Activity;

import com.quarero.lib.ijkplayer.TimaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The start: runs the app on this machine as a phone would, from its launcher activity, and
 * applies a user's steps given on the command line (see README.md). Surefire's default patterns
 * skip this class; the README's start command names it.
 *
 * System properties: device (the dashcam's address, default 127.0.0.1), profile (the profile
 * server's URL), wifi (false: the phone is not on the dashcam's Wi-Fi), steps (comma-separated):
 * tap:ID, text:TEXT, type:ID=TEXT, back, wait:MS, until:TEXT, pull:ID, swipe:ID:left|right,
 * touch:ID (a finger's tap on the middle of the view), rotate:land|port, png:FILE, prefs:NAME (prints
 * that preferences file), play:URL URL ... (opens the playlist player on those URLs), losewifi (the
 * phone loses its Wi-Fi network, as when the dashcam is switched off).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.WifiService.class, Phone.ToastWatch.class})
public class Start {

    @Test
    public void run() throws Exception {
        String device = System.getProperty("device", "127.0.0.1");
        // Without a profile property, the profile server is assumed on port 8081 of the device
        // address.
        Phone phone = Phone.boot(device, System.getProperty("profile", "http://" + device + ":8081/api/getProfileV3"));
        // Only the exact value "false" keeps the phone off the dashcam's Wi-Fi.
        if (!"false".equals(System.getProperty("wifi"))) {
            phone.joinDashcamWifi();
        }
        // Set after boot, so the screen log starts with the launcher activity.
        phone.verbose = true;
        phone.launch();
        show(phone, "start");
        String steps = System.getProperty("steps", "");
        // Steps are separated by commas, so a step's text cannot contain one. Empty steps, from an
        // empty property or a trailing comma, are skipped.
        for (String step : steps.split(",")) {
            step = step.trim();
            if (!step.isEmpty()) {
                apply(phone, step);
                show(phone, step);
            }
        }
        phone.shutdown();
    }

    private static void apply(Phone phone, String step) throws Exception {
        // The split is at the first colon only, so the argument may hold colons (URLs,
        // swipe:ID:left).
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                phone.tap(arg);
                break;
            case "text":
                phone.tapText(arg);
                break;
            case "type":
                // Splits at the first '=', so the text may contain '='. A step without '=' throws.
                phone.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                phone.settle(Long.parseLong(arg));
                // wait, until, png and prefs return early and skip the 1.5 s settle that follows
                // the other steps.
                return;
            case "until":
                // A timeout is printed, and the run goes on with the next step.
                if (!phone.waitFor(() -> phone.describe().contains(arg), 30000)) {
                    System.out.println("[start] not shown within 30 s: " + arg);
                }
                return;
            case "pull":
                phone.drag(arg, 0, 800);
                break;
            case "swipe":
                String[] swipe = arg.split(":");
                // Only "left" moves the finger leftward (dx -600); any other word swipes right. A
                // swipe without a direction throws.
                phone.drag(swipe[0], "left".equals(swipe[1]) ? -600 : 600, 0);
                break;
            case "touch":
                phone.drag(arg, 0, 0);
                break;
            case "losewifi":
                phone.loseWifi();
                break;
            case "rotate":
                phone.rotate("land".equals(arg));
                break;
            case "png":
                phone.savePng(new File(arg));
                System.out.println("[start] saved " + new File(arg).getAbsolutePath());
                return;
            case "prefs":
                System.out.println("[start] preferences " + arg + ": "
                        + phone.app.getSharedPreferences(arg, 0).getAll());
                return;
            case "play":
                TimaPlayerActivity.PlayList list = new TimaPlayerActivity.PlayList();
                for (String url : arg.trim().split("\\s+")) {
                    list.add(url, url.substring(url.lastIndexOf('/') + 1));
                }
                TimaPlayerActivity.play(phone.top(), TimaPlayerActivity.newConfig(), list);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        phone.settle(1500);
    }

    private static void show(Phone phone, String step) {
        System.out.println();
        System.out.println("[start] after " + step + ":");
        System.out.print(phone.describe());
        // Only the toasts shown since the previous step are printed.
        for (String toast : phone.newToasts()) {
            System.out.println("  toast: " + toast);
        }
    }
}
