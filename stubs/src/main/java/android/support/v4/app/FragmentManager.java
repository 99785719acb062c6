// Stand-in for android.support.v4.app.FragmentManager (Android support library v4): wraps a
// framework FragmentManager that holds the support fragments' Fragment.Host fragments.
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(mManager.findFragmentByTag(tag));
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    /** Wrappers of the same framework manager are equal (Glide keys a map by the manager). */
    @Override
    public boolean equals(Object o) {
        return o instanceof FragmentManager && ((FragmentManager) o).mManager == mManager;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mManager);
    }
}
