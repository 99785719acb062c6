/*
 * Drives a connected camera device from the play screen through TimaApi calls, and reports each
 * outcome to the screen as a PlayState message through the listener. The ready flag lets only one
 * user action run at a time: record toggling, camera switching and both picture paths show a toast
 * and return while an earlier one is pending, and that request's callbacks set the flag back. A
 * normal picture switches the device to photo mode if needed and shoots. It then posts a delayed
 * Runnable on the Handler that switches back to movie mode before the result message goes out, and
 * takePicture and resetPlayMode cancel that pending switch. A raw-encode picture triggers encoding
 * on the device, downloads the image over HTTP into the cache and moves it into the photos folder.
 */
package com.quarero.dr.eyes.play.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.blankj.utilcode.utils.FileUtils;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.dao.Downloader;
import com.quarero.dr.eyes.play.PlayActivity;
import com.quarero.dr.eyes.play.model.PlayState;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.adapter.custom.protocol.CusKeywords;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.dr.utils.NovaErrorKit;
import com.quarero.dr.utils.ToastUtil;

import java.io.File;

import static com.quarero.dr.eyes.play.model.PlayState.*;

public class PlayManager {

    /**
     * Tag for every Log call in this class.
     */
    private static final String FILE_NAME = "PlayManager.java";
    private Context context = null;
    private PlayActivity.IMessageListener messageListener = null;
    /**
     * Starts true and is set false when onRecordChanged, switchCamera, takePicture or
     * takePictureRawEncode begins a request. Each callback of that request sets it back, so a
     * second tap while one is pending only shows the too-fast toast.
     */
    private boolean ready = true;
    /**
     * True only after a successful switch to MODE_PHOTO in prepareAndTakePicture, so the next
     * picture skips the switch. Cleared whenever the device is switched back or the mode is reset.
     */
    private boolean inPlayMode = false;
    private Handler handler;
    /**
     * Most recent switch-back scheduled by postPictureResult, kept so takePicture and
     * resetPlayMode can remove it; it stays null until the first picture result.
     */
    private Runnable delayedSwitchRunnable;

    public PlayManager(Context context, PlayActivity.IMessageListener messageListener) {
        this.context = context;
        this.messageListener = messageListener;
        // Created without a Looper argument, so it is bound to the constructing thread's Looper,
        // and the delayed mode switch runs on that thread.
        handler = new Handler();
    }

    /**
     * If the device is not yet in MODE_PHOTO, it switches first and takes the picture only after
     * the switch succeeds. A failed switch reports MSG_TAKE_PICTURE_FAIL and restores ready.
     */
    private void prepareAndTakePicture() {
        // In the switch branch the same request, with param set to MODE_PHOTO, is passed on to
        // takePicture; in the inPlayMode branch it is sent with no param set.
        final TimaRequest request = new TimaRequest();
        if (inPlayMode) {
            sendTakePicture(request);
        } else {
            request.param = CusKeywords.MODE_PHOTO;
            TimaApi.getTimaApi().switchDeviceMode(request, new ICallbackListener() {
                @Override
                public void onSuccess(TimaResponse response) {
                    inPlayMode = true;
                    sendTakePicture(request);
                }

                @Override
                public void onFailure(int exception, String message) {
                    inPlayMode = false;
                    ready = true;
                    messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
                }
            });
        }
    }

    /**
     * Both outcomes restore ready before the one-second wait starts, so another picture can be
     * requested during it. takePicture then cancels the pending switch-back, and because
     * inPlayMode is still true, the new shot skips the MODE_PHOTO switch.
     */
    private void sendTakePicture(final TimaRequest request) {
        TimaApi.getTimaApi().takePicture(request, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                ready = true;
                postPictureResult(true);
            }

            @Override
            public void onFailure(int exception, String message) {
                ready = true;
                NovaErrorKit.parse(context, exception);
                postPictureResult(false);
            }
        });
    }

    // Switches the device mode back after a delay, then reports the picture result.
    private void postPictureResult(final boolean success) {
        // Each call replaces the field, so only the most recently scheduled runnable can be
        // cancelled.
        delayedSwitchRunnable = new Runnable() {
            // Both switch-back outcomes call this, so the screen gets the picture result even when
            // returning to MODE_MOVIE fails.
            private void notifyResult() {
                messageListener.onMessage(success ? MSG_TAKE_PICTURE: MSG_TAKE_PICTURE_FAIL);
            }
            @Override
            public void run() {
                TimaRequest request = new TimaRequest();
                request.param = CusKeywords.MODE_MOVIE;
                TimaApi.getTimaApi().switchDeviceMode(request, new ICallbackListener() {
                    @Override
                    public void onSuccess(TimaResponse response) {
                        // Cleared on both outcomes, so the next picture switches to MODE_PHOTO
                        // again.
                        inPlayMode = false;
                        notifyResult();
                    }

                    @Override
                    public void onFailure(int exception, String message) {
                        inPlayMode = false;
                        notifyResult();
                    }
                });
            }
        };
        // One second passes before switching to MODE_MOVIE. A maintainer changing this must keep
        // takePicture and resetPlayMode able to cancel it.
        handler.postDelayed(delayedSwitchRunnable, 1000);
    }

    private void downloadRawEncode() {
        final Downloader downloader = new Downloader();
        // A fixed cache path, so each raw download reuses the same file; a leftover copy that
        // cannot be deleted ends the attempt with MSG_TAKE_PICTURE_FAIL before any download.
        final File rawFile = new File(context.getCacheDir().getAbsolutePath() + "/rawJPEG.jpg");
        if (rawFile.exists() && !rawFile.delete()) {
            messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
            ready = true;
        } else {
            // The image is fetched over plain HTTP from the device address held by DeviceFactory,
            // with a fixed query.
            final String rawEncodeUrl = "http://" + DeviceFactory.getInstance().mDeviceIp + "/?custom=1&cmd=2018";
            downloader.setup(rawEncodeUrl, rawFile, new Downloader.DownloaderListener() {
                @Override
                public void onSuccess(String url, File file) {
                    Log.d(FILE_NAME, "getRawEncode onSuccess:" + file.getAbsolutePath());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes only the header, filling outWidth and outHeight without allocating
                    // pixels. A file that is not a readable image leaves them at zero or below,
                    // which the check below treats as failure.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(rawFile.getAbsolutePath(), options);
                    Log.d(FILE_NAME, "getRawEncode onSuccess, w:" + options.outWidth + ", h:" + options.outHeight);

                    if (options.outWidth > 0 && options.outHeight > 0) {
                        MediaItem item = new MediaItem();
                        item.time = System.currentTimeMillis();
                        item.name = "screenshot.jpg";

                        // MediaUtils.buildLocalPath derives the destination under the photos
                        // folder from this item's name and timestamp.
                        File localFile = new File(MediaUtils.buildLocalPath(MediaConfig.getRootPath() + "photos/", item));
                        if (FileUtils.moveFile(rawFile, localFile)) {
                            messageListener.onMessage(MSG_TAKE_PICTURE);
                        } else {
                            messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
                        }
                    } else {
                        messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
                        rawFile.delete();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.d(FILE_NAME, "getRawEncode onError:" + error);
                    messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
                    rawFile.delete();
                }

                @Override
                public void onStart() {
                    Log.d(FILE_NAME, "getRawEncode onStart");
                }

                // ready is set back only here on the download path; onSuccess and onError only
                // report the message.
                @Override
                public void onStop() {
                    Log.d(FILE_NAME, "getRawEncode onStop");
                    ready = true;
                }

                @Override
                public void onProgress(long fileSize, long downloadedSize) {
                }
            });

            downloader.start();
        }
    }

    /**
     * Both outcomes send MSG_SWITCH_MOVIE_DONE, so the screen carries on whether or not entering
     * play succeeded.
     */
    private void enterPlayMode() {
        TimaApi.getTimaApi().enterPlay(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                messageListener.onMessage(MSG_SWITCH_MOVIE_DONE);
            }

            @Override
            public void onFailure(int exception, String message) {
                messageListener.onMessage(MSG_SWITCH_MOVIE_DONE);
            }
        });
    }

    /**
     * Checks the SD card before entering play. Each branch ends in MSG_SWITCH_MOVIE_DONE, sent
     * either here or from enterPlayMode's callback.
     */
    public void enterPlay() {
        TimaApi.getTimaApi().getSDCardStatus(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                // A value of zero or below is taken to mean there is no usable SD card. The
                // APP_NO_SD_CARD code is passed to NovaErrorKit for that case.
                if (response.value > 0) {
                    enterPlayMode();
                } else {
                    messageListener.onMessage(MSG_SWITCH_MOVIE_DONE);
                    NovaErrorKit.parse(context, NovaErrorKit.APP_NO_SD_CARD);
                }
            }

            @Override
            public void onFailure(int exception, String message) {
                messageListener.onMessage(MSG_SWITCH_MOVIE_DONE);
            }
        });
    }

    public void exitPlay() {
        // Cleared before the request, so a later picture switches to MODE_PHOTO again whatever
        // exitPlay returns.
        inPlayMode = false;
        TimaApi.getTimaApi().exitPlay(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {

            }

            @Override
            public void onFailure(int exception, String message) {

            }
        });
    }

    /**
     * Pass-through: the caller's listener receives the device response directly, with no message
     * sent to the screen.
     */
    public void getDeviceMode(TimaRequest request, ICallbackListener listener) {
        TimaApi.getTimaApi().getDeviceMode(request, listener);
    }

    /**
     * Only the message is forwarded; the response itself is not passed to the listener.
     */
    public void getLiveUrl() {
        TimaApi.getTimaApi().getLiveUrl(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                messageListener.onMessage(MSG_GET_LIVE_URL);
            }

            @Override
            public void onFailure(int exception, String message) {
                messageListener.onMessage(MSG_GET_LIVE_URL_FAIL);
            }
        });
    }

    public void getRecordStatus() {
        TimaApi.getTimaApi().getRecordStatus(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                messageListener.onMessage(MSG_GET_RECORD_STATUS);
            }

            @Override
            public void onFailure(int exception, String message) {
                messageListener.onMessage(MSG_GET_RECORD_STATUS_FAIL);
            }
        });
    }

    /**
     * recording is the current state: true sends stopRecord, false sends startRecord. Each outcome
     * sends its message and then restores ready.
     */
    public void onRecordChanged(boolean recording) {
        if(!ready){
            ToastUtil.showToast(context, R.string.request_too_fast_prompt);
            return;
        }
        ready = false;
        if (recording) {
            TimaApi.getTimaApi().stopRecord(new TimaRequest(), new ICallbackListener() {
                @Override
                public void onSuccess(TimaResponse response) {
                    messageListener.onMessage(MSG_STOP_RECORD);
                    ready = true;
                }

                @Override
                public void onFailure(int exception, String message) {
                    NovaErrorKit.parse(context, exception);
                    messageListener.onMessage(MSG_STOP_RECORD_FAIL);
                    ready = true;
                }
            });
        } else {
            TimaApi.getTimaApi().startRecord(new TimaRequest(), new ICallbackListener() {
                @Override
                public void onSuccess(TimaResponse response) {
                    messageListener.onMessage(MSG_START_RECORD);
                    ready = true;
                }

                @Override
                public void onFailure(int exception, String message) {
                    NovaErrorKit.parse(context, exception);
                    messageListener.onMessage(MSG_START_RECORD_FAIL);
                    ready = true;
                }
            });
        }
    }

    /**
     * Removing the runnable means its switch to MODE_MOVIE and its result message do not happen.
     * Clearing inPlayMode makes the next picture switch to MODE_PHOTO first.
     */
    public void resetPlayMode() {
        handler.removeCallbacks(delayedSwitchRunnable);
        inPlayMode = false;
    }

    public void setSystemTime() {
        TimaApi.getTimaApi().setTime(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {

            }

            @Override
            public void onFailure(int exception, String message) {

            }
        });
    }

    public void switchCamera() {
        if(!ready){
            ToastUtil.showToast(context, R.string.request_too_fast_prompt);
            return;
        }
        ready = false;
        TimaRequest timaRequest = new TimaRequest();
        // The current picture-in-picture style index from the shared TimaSettings singleton is
        // sent as the request type.
        timaRequest.type = TimaSettings.getInstance().mSwitchCamera;
        TimaApi.getTimaApi().setCamera(timaRequest, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                messageListener.onMessage(PlayState.MSG_SWITCH_CAMERA);
                // The index advances only after success and wraps at PIP_STYLE_COUNT; with a count
                // of 3, index 2 becomes 3 and then 0. After a failure it is unchanged, so a retry
                // sends the same style.
                TimaSettings.getInstance().mSwitchCamera ++;
                TimaSettings.getInstance().mSwitchCamera %= CusKeywords.SwitchCamera.PIP_STYLE_COUNT;
                ready = true;
            }

            @Override
            public void onFailure(int exception, String message) {
                messageListener.onMessage(PlayState.MSG_SWITCH_CAMERA_FAIL);
                ready = true;
            }
        });
    }

    public void takePicture() {
        if(!ready){
            ToastUtil.showToast(context, R.string.request_too_fast_prompt);
            return;
        }
        // Cancels a switch-back still waiting from the previous picture, which leaves inPlayMode
        // true so this shot skips the MODE_PHOTO switch; that earlier result message is then not
        // sent.
        handler.removeCallbacks(delayedSwitchRunnable);
        ready = false;
        prepareAndTakePicture();
    }

    public void takePictureRawEncode() {
        if(!ready){
            ToastUtil.showToast(context, R.string.request_too_fast_prompt);
            return;
        }
        ready = false;
        // This path neither touches inPlayMode nor cancels a pending switch-back.
        TimaApi.getTimaApi().triggerRawEnc(new TimaRequest(), new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                // The encoded picture is then fetched and saved; the download reports the result
                // and sets ready again.
                downloadRawEncode();
            }

            @Override
            public void onFailure(int exception, String message) {
                NovaErrorKit.parse(context, exception);
                messageListener.onMessage(MSG_TAKE_PICTURE_FAIL);
                ready = true;
            }
        });
    }
}
