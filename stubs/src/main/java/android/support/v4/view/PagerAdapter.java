// Stand-in for android.support.v4.view.PagerAdapter (Android support library v4): hands on to
// the working copy com.android.internal.widget.PagerAdapter in android-all, whose ViewGroup/View
// typed methods the app's adapters override directly.
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
