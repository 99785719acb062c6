// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4): a framework
// Activity whose support fragment manager hands on to the framework FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // The support library returns one manager per activity; this gives a new wrapper on each
        // call, and the wrappers compare equal.
        return new FragmentManager(getFragmentManager());
    }
}
