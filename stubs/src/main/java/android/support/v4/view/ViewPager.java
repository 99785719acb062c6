// Stand-in for android.support.v4.view.ViewPager (Android support library v4): hands on to the
// working copy com.android.internal.widget.ViewPager in android-all, re-declares the nested type
// and constant the app names, returns the support adapter type, and adds addOnPageChangeListener
// (the hidden pager has a single listener slot, which this class takes for its own dispatcher);
// a settling scroll is moved on each animation frame, not only when the pager is drawn.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends com.android.internal.widget.ViewPager {

    public static final int SCROLL_STATE_IDLE = com.android.internal.widget.ViewPager.SCROLL_STATE_IDLE;

    public interface OnPageChangeListener extends com.android.internal.widget.ViewPager.OnPageChangeListener {
    }

    private final List<OnPageChangeListener> mListeners = new ArrayList<>();

    private int mScrollState = SCROLL_STATE_IDLE;

    /**
     * Moves a settling scroll on every animation frame. The hidden pager advances it only from
     * computeScroll, which otherwise runs only when the pager is drawn (never under Robolectric).
     */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            if (mScrollState == SCROLL_STATE_SETTLING) {
                computeScroll();
                postOnAnimation(this);
            }
        }
    };

    public ViewPager(Context context) {
        super(context);
        super.setOnPageChangeListener(new Dispatcher());
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(new Dispatcher());
    }

    @Override
    public PagerAdapter getAdapter() {
        return (PagerAdapter) super.getAdapter();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // A null listener is kept and makes each dispatch throw; the support library skips null
        // entries.
        mListeners.add(listener);
    }

    /** Passes every page event of the hidden pager on to the added listeners. */
    private class Dispatcher implements com.android.internal.widget.ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (state == SCROLL_STATE_SETTLING) {
                removeCallbacks(mSettle);
                postOnAnimation(mSettle);
            }
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onPageScrollStateChanged(state);
            }
        }
    }
}
