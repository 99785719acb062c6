// Stand-in for android.support.v4.widget.SwipeRefreshLayout (Android support library v4): a
// FrameLayout around one scrolling child; a downward drag, started while the child is at its top,
// longer than the trigger distance sets refreshing and calls OnRefreshListener.onRefresh(). While
// refreshing, a ring in the first scheme colour is drawn at the top centre.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;

    private boolean mRefreshing;

    private float mTriggerDistance;

    private final int mTouchSlop;

    private float mInitialY;

    private boolean mBeingDragged;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTriggerDistance = 64 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the indicator; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** The indicator uses the first colour. */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            mPaint.setColor(getResources().getColor(colorResIds[0], getContext().getTheme()));
        }
    }

    public void setDistanceToTriggerSync(int distance) {
        mTriggerDistance = distance;
    }

    private boolean canStartPull() {
        View child = getChildAt(0);
        return isEnabled() && !mRefreshing && (child == null || !child.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            mBeingDragged = false;
            return false;
        }
        trackPull(ev);
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            mBeingDragged = false;
            return false;
        }
        return trackPull(ev);
    }

    /** Follows one gesture; returns false once it is over. */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mInitialY > mTouchSlop) {
                    mBeingDragged = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The raw finger travel is compared with the trigger distance here, while the
                // support library first halves the drag, so a pull there must go about twice as
                // far.
                if (mBeingDragged && ev.getY() - mInitialY > mTriggerDistance) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                mBeingDragged = false;
                return false;
            default:
                mBeingDragged = false;
                return false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRefreshing) {
            float radius = 10 * getResources().getDisplayMetrics().density;
            // This stub draws a still ring, while the support library shows an animated spinner in
            // a circular child view that slides down with the pull.
            canvas.drawCircle(getWidth() / 2f, radius * 3, radius, mPaint);
        }
    }
}
