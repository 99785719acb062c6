// Stand-in for uk.co.senab.photoview.PhotoViewAttacher (PhotoView 1.2): only the tap listener
// interface the app implements; PhotoView itself detects the tap.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    public interface OnPhotoTapListener {

        /** x and y are the tap's place as fractions (0..1) of the displayed photo. */
        void onPhotoTap(View view, float x, float y);
    }
}
