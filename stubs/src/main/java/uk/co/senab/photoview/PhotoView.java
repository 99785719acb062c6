// Stand-in for uk.co.senab.photoview.PhotoView (PhotoView 1.2): an ImageView that reports a tap
// on the displayed drawable to its OnPhotoTapListener (no zooming).
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private PhotoViewAttacher.OnPhotoTapListener mListener;

    private final int mTouchSlop;

    private float mDownX;

    private float mDownY;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mListener = listener;
    }

    /** A down and up that stay within the touch slop is a tap; inside the photo it is reported. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                Drawable drawable = getDrawable();
                // Reported on the up at once; PhotoView reports a tap only when it is confirmed as
                // a single tap, after the double-tap timeout.
                if (mListener != null && drawable != null
                        && Math.abs(x - mDownX) <= mTouchSlop && Math.abs(y - mDownY) <= mTouchSlop) {
                    // Where the drawable is drawn: its bounds through the image matrix, inside the padding.
                    RectF shown = new RectF(drawable.getBounds());
                    getImageMatrix().mapRect(shown);
                    shown.offset(getPaddingLeft(), getPaddingTop());
                    if (shown.width() > 0 && shown.height() > 0 && shown.contains(x, y)) {
                        mListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
                    }
                }
                break;
        }
        return true;
    }
}
