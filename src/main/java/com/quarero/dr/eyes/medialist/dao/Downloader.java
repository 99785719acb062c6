/*
 * Fetches one URL into a file with OkHttp, resuming from a partial file by sending an HTTP Range
 * request when the file already exists. Callers call setup and then start; start enqueues the
 * request, and the response handler runs on an OkHttp thread, writes the body to the file and
 * reports through DownloaderListener. stop cancels the in-flight call and clears it, and isStopped
 * reports that cleared state. A listener gets onStart only once a response arrives, then progress
 * and onSuccess or onError, and onStop last on each path, network failure included.
 */
package com.quarero.dr.eyes.medialist.dao;

import android.text.TextUtils;

import com.blankj.utilcode.utils.CloseUtils;
import com.quarero.dr.eyes.R;
import com.quarero.dr.utils.StreamCopyUtils;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.helper.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {

    /**
     * Connect, write and read timeouts, in seconds, for the client below.
     */
    private static final int connectTimeout = 60;
    private static final int writeTimeout = 60;
    private static final int readTimeout = 60;

    /**
     * Each Downloader builds its own client; MediaDataAccess creates one Downloader per item.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .build();

    public Downloader(){
        TimaLogUtil.d("Downloader->Download()");
    }

    /**
     * True before start and after stop, since both leave call null.
     */
    public synchronized boolean isStopped() {
        return call == null;
    }

    /**
     * Download callbacks; they run on OkHttp's callback thread, not the UI thread.
     */
    public interface DownloaderListener {
        void onStart();
        void onStop();
        void onProgress(long downloaded, long total);
        void onSuccess(String url, File file);
        void onError(String errorInfo);
    }

    private String url;
    private File file;
    private DownloaderListener listener;

    /**
     * Must be called before start. The fields are assigned before the check, so even when it
     * throws IllegalArgumentException for an empty url or a null file or listener, the old values
     * are already replaced.
     */
    public void setup(String url, File saveFile, DownloaderListener listener) {
        TimaLogUtil.d("Downloader->setup, url:" + url + ", file:" + saveFile);
        this.url = url;
        this.file = saveFile;
        this.listener = listener;
        if(TextUtils.isEmpty(this.url) || file == null || listener == null) {
            throw new IllegalArgumentException("Download information is not complete.");
        }
    }

    /**
     * Handle of the running request; null means nothing is running or it was stopped.
     */
    private Call call;

    /**
     * Always returns true; failures arrive later through the listener. An existing file's length
     * becomes the Range start, e.g. a 1000-byte file sends "bytes=1000-" to ask for the rest.
     */
    public synchronized boolean start() {
        TimaLogUtil.d("Downloader->start, url:" + url + ", file:" + file);
        final Request request;
        if(file.exists()) {
            TimaLogUtil.d("Downloader->start, url:" + url + ", file:" + file + "Cache file found, try to use cache:"
                    + file.getAbsolutePath() + ", cacheLen:" + file.length());
            long cacheLen = file.length();
            request = new Request.Builder()
                    .tag(url)
                    .url(url)
                    .header("Range", "bytes=" + cacheLen + "-")
                    .build();
        } else {
            TimaLogUtil.d("Downloader->start, url:" + url + ", file:" + file + "Cache not found");
            request = new Request.Builder()
                    .tag(url)
                    .url(url)
                    .build();
        }

        call = client.newCall(request);
        call.enqueue(new Callback() {
            // No response came, which includes a call cancelled by stop, so onStart is skipped but
            // onError and onStop are still sent.
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                TimaLogUtil.d("Downloader->onFailure,exception:" + e.getMessage());
                listener.onError(App.app.getString(R.string.download_error_is) + e.getMessage());
                listener.onStop();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                // Sent before the status is checked, so even a 404 reply is preceded by onStart.
                listener.onStart();
                try {
                    final long total;
                    final boolean appendToCache;
                    int httpCode = response.code();
                    TimaLogUtil.d("Downloader->onResponse, code:" + httpCode);
                    long currentCacheLen;
                    switch (httpCode) {
                        // A full body opens the file without append, truncating any partial cache,
                        // so progress restarts from 0.
                        case 200:
                            currentCacheLen = 0;
                            appendToCache = false;
                            outputStream = new FileOutputStream(file, appendToCache);
                            break;
                        case 206:
                            // partial content: append to the existing cache file
                            currentCacheLen = file.length();
                            appendToCache = true;
                            outputStream = new FileOutputStream(file, appendToCache);
                            break;
                        // The return still runs the finally block, so onStop follows this onError.
                        case 404:
                            listener.onError(App.app.getString(R.string.download_error_404));
                            return;
                        default:
                            listener.onError(App.app.getString(R.string.device_return_error_is) + httpCode);
                            return;
                    }
                    ResponseBody body = response.body();
                    // Progress counts against the whole file: with 1000 cached bytes and a 206
                    // body of 4000 bytes, total is 5000 and each report is 1000 plus the bytes
                    // copied so far.
                    total = currentCacheLen + body.contentLength();
                    inputStream = body.byteStream();
                    TimaLogUtil.d("Downloader->contentLength, cacheLen:" + currentCacheLen + ", total:" + total);

                    final long cache = currentCacheLen;
                    StreamCopyUtils.copy(inputStream, outputStream, new StreamCopyUtils.Listener() {
                        @Override
                        public void onBytesCopied(long bytesRead) {
                            listener.onProgress(cache + bytesRead, total);
                        }
                    });

                    // Reached only when the copy finished without an IOException.
                    listener.onSuccess(url, file);

                } catch (IOException e) {
                    e.printStackTrace();
                    // The message picks the text shown: empty gives the unknown-error string, one
                    // containing "No space" gives the storage-full string, anything else is
                    // appended to the generic error prefix.
                    String message = e.getMessage();
                    if(TextUtils.isEmpty(message)) {
                        listener.onError(App.app.getString(R.string.download_error_unknown));
                    } else if (message.contains("No space")){
                        listener.onError(App.app.getString(R.string.download_error_storage_full));
                    }else {
                        listener.onError(App.app.getString(R.string.download_error_is) + message);
                    }
                    TimaLogUtil.d("Downloader->IOException,exception:" + e.getMessage());
                } finally {
                    // Closing keeps the partial bytes on disk, so a later start resumes from them.
                    CloseUtils.closeIO(outputStream);
                    CloseUtils.closeIO(inputStream);
                    // Also releases the connection of a reply whose body was not read (404 and
                    // other codes).
                    CloseUtils.closeIO(response);
                    listener.onStop();
                    TimaLogUtil.d("Downloader->IOException,finally---------------Done!");
                }
            }
        });
        return true;
    }

    /**
     * Cancelling makes the pending OkHttp callback end through onFailure or an IOException in the
     * copy, so the listener still gets onStop; call is cleared either way, so isStopped turns true
     * at once.
     */
    public synchronized void stop() {
        if(call!=null && !call.isCanceled()){
            call.cancel();
        }
        call = null;
    }
}
