/*
 * Works out the display size of a video view from its measure specs and the video's size, sample
 * aspect ratio and rotation, following a chosen aspect mode. The owner sets the video properties,
 * calls doMeasure with the specs it received, and reads the result back through the getters. The
 * view is held weakly, so the helper does not keep it alive.
 */
package com.quarero.lib.ijkplayer;

import android.view.View;

import java.lang.ref.WeakReference;

public final class MeasureHelper {
    /**
     * Mode values for setAspectRatio. Any other value, such as 2, takes the default branches,
     * which never enlarge the view beyond the video's own size.
     */
    private static final int AR_ASPECT_FIT_PARENT = 0;
    private static final int AR_ASPECT_FILL_PARENT = 1;
    private static final int AR_MATCH_PARENT = 3;
    private static final int AR_16_9_FIT_PARENT = 4;
    private static final int AR_4_3_FIT_PARENT = 5;

    /**
     * Weak, so getView returns null once the view has been collected.
     */
    private WeakReference<View> viewRef;

    private int measuredWidth;
    private int measuredHeight;

    private int videoWidth;
    private int videoHeight;

    /**
     * The sample aspect ratio as numerator over denominator. It is applied only when both are
     * positive.
     */
    private int videoSarNum;
    private int videoSarDen;

    private int videoRotation;

    private int aspectRatioMode = AR_ASPECT_FIT_PARENT;

    public MeasureHelper(View view) {
        viewRef = new WeakReference<>(view);
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For video rotated a quarter turn, the specs are swapped so the size is worked out in the
        // video's unrotated frame.
        if (videoRotation == 90 || videoRotation == 270) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }

        // Fallback result: the video size under UNSPECIFIED, otherwise the spec size. It stays in
        // effect when the video size is still unknown (0).
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (aspectRatioMode == AR_MATCH_PARENT) {
            // the measure specs are taken over unchanged
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        } else if (videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);

            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

            width = widthSpecSize;
            height = heightSpecSize;

            if (widthSpecMode == View.MeasureSpec.AT_MOST
                    && heightSpecMode == View.MeasureSpec.AT_MOST) {
                // When both sides are AT_MOST, the result keeps a display ratio inside the
                // available box.
                float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                float displayAspectRatio;
                switch (aspectRatioMode) {
                    case AR_16_9_FIT_PARENT:
                        displayAspectRatio = 16.0f / 9.0f;
                        if (videoRotation == 90 || videoRotation == 270)
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        break;
                    case AR_4_3_FIT_PARENT:
                        displayAspectRatio = 4.0f / 3.0f;
                        if (videoRotation == 90 || videoRotation == 270)
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        break;
                    default:
                        // Example: a 720x576 video has ratio 1.25. A sample aspect ratio of 16:15
                        // makes it 1.25 * 16 / 15 ≈ 1.333.
                        displayAspectRatio = (float) videoWidth / (float) videoHeight;
                        if (videoSarNum > 0 && videoSarDen > 0)
                            displayAspectRatio = displayAspectRatio * videoSarNum / videoSarDen;
                        break;
                }
                // Example: a 16:9 video (≈1.778) in an AT_MOST 1080x1080 box (1.0) should be
                // wider. Fit mode gives 1080x607, while fill mode gives about 1920x1080.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                switch (aspectRatioMode) {
                    case AR_ASPECT_FIT_PARENT:
                    case AR_16_9_FIT_PARENT:
                    case AR_4_3_FIT_PARENT:
                        if (shouldBeWider) {
                            // too wide, fix width
                            height = (int) (width / displayAspectRatio);
                        } else {
                            // too high, fix height
                            width = (int) (height * displayAspectRatio);
                        }
                        break;

                    case AR_ASPECT_FILL_PARENT:
                        if (shouldBeWider) {
                            // not high enough, fix height
                            width = (int) (height * displayAspectRatio);
                        } else {
                            // not wide enough, fix width
                            height = (int) (width / displayAspectRatio);
                        }
                        break;

                    // Unlike fit mode, the fixed side is first capped at the video's own size. For
                    // example, a 640x360 video in a 1080x1080 box stays at 640x360.
                    default:
                        if (shouldBeWider) {
                            // too wide, fix width; only shrink, never enlarge
                            width = Math.min(videoWidth, widthSpecSize);
                            height = (int) (width / displayAspectRatio);
                        } else {
                            // too high, fix height; only shrink, never enlarge
                            height = Math.min(videoHeight, heightSpecSize);
                            width = (int) (height * displayAspectRatio);
                        }
                        break;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY
                    && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // the size is fixed
                width = widthSpecSize;
                height = heightSpecSize;

                // for compatibility, we adjust size based on aspect ratio
                if (videoWidth * height < width * videoHeight) {
                    // Comparing cross products compares the two ratios in integers, without
                    // floats.
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    // Example: a 1920x1080 video in an exact 1000x1000 box. 1920*1000 exceeds
                    // 1000*1080, so the height becomes 1000*1080/1920 = 562 and the width stays
                    // 1000.
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect
                // ratio if possible
                width = widthSpecSize;
                // Integer division truncates. A width of 500 with a 1920x1080 video gives a height
                // of 281.
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect
                // ratio if possible
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    width = widthSpecSize;
                }
            } else {
                // neither the width nor the height are fixed, try to use
                // actual video size
                width = videoWidth;
                height = videoHeight;
                // Height is capped first and width second. The width check can then shrink the
                // height again, so the final size fits both AT_MOST limits.
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // too tall, decrease both width and height
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // too wide, decrease both width and height
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }

        // The result is only stored here. The getters return the latest values until the next
        // doMeasure.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    /**
     * None of these setters triggers a new measure. The new values take effect on the next
     * doMeasure.
     */
    public void setAspectRatio(int aspectRatio) {
        aspectRatioMode = aspectRatio;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.videoSarNum = videoSarNum;
        this.videoSarDen = videoSarDen;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
