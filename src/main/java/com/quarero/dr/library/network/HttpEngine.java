/*
 * Sends HTTP GET requests whose URL is requestData.toString(), in two ways. doSyncRequest queues a
 * RequestEntry for one RunThread worker, which takes entries in order under the pendingRequests
 * lock and runs each blocking call, reporting to the listener from that thread. doAsyncRequest
 * skips the queue and hands the call to OKHttpUtil.enqueue with a callback. init starts the
 * worker; uninit clears the flags, wakes the worker, fails what is still queued with -3 and joins
 * for up to three seconds.
 */
package com.quarero.dr.library.network;

import android.support.annotation.Nullable;
import android.util.Log;

import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaErrorCode;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.OKHttpUtil;
import com.quarero.dr.utils.TimaLogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpEngine extends Engine {
  private RunThread runThread = null;
  /**
   * Its monitor also serves for wait and notifyAll between callers and the worker.
   */
  private final List<RequestEntry> pendingRequests = new ArrayList<RequestEntry>();

  private void executeRequest(RequestEntry request) {
    try {

      TimaLogUtil.i("[OkHttp request]: " + request.requestData.toString());

      final Request httpRequest = new Request.Builder().url(request.requestData.toString()).build();

      Response httpResponse = OKHttpUtil.execute(httpRequest);
      // Non-2xx codes are reported with the code appended, e.g. a 404 gives "-- OKHttp
      // onFailure()...404".
      if (!httpResponse.isSuccessful()) {
        // The unread body still holds the connection.
        httpResponse.close();
        request.listener.onFailure(TimaErrorCode.TIMA_ERROR_NETWORK_ERROR,
                "-- OKHttp onFailure()..." + httpResponse.code());
        return;
      }

      request.response.rawString = httpResponse.body().string();
      TimaLogUtil.i("[OkHttp response]: " + request.response.rawString);

      request.listener.onSuccess(request.response);

    } catch (Exception e) {
      // An exception from building the URL, the call or reading the body ends as a network error
      // for this entry only; the worker keeps running.
      e.printStackTrace();

      request.listener.onFailure(TimaErrorCode.TIMA_ERROR_NETWORK_ERROR, "-- OKHttp Exception()...");
    }
  }

  public class RunThread extends Thread {
    @Nullable
    private RequestEntry takeNextRequest() throws InterruptedException {
      synchronized (pendingRequests) {
        // The loop re-checks after every wake, so spurious wakeups and notifyAll from
        // enqueueRequest or uninit are both handled; it leaves only once initialized is false.
        while (initialized) {
          if (pendingRequests.size() == 0) {
            pendingRequests.wait();
          } else {
            return pendingRequests.remove(0);
          }
        }
        // We are going to exit, send all request data to listener for failure
        for (RequestEntry pendingRequest : pendingRequests) {
          pendingRequest.listener.onFailure(-3,
                  "-- HttpEngine is going to exit - final Loop");
        }
        pendingRequests.clear();

        // Null tells run that the engine is stopping; run then sees initialized false and ends.
        return null;
      }
    }

    private void enqueueRequest(RequestEntry entry) {
      synchronized (pendingRequests) {
        pendingRequests.add(entry);
        pendingRequests.notifyAll();
      }
    }

    @Override
    public void run() {
      while (initialized) {
        try {
          RequestEntry entry = takeNextRequest();
          if (entry != null) {
            executeRequest(entry);
          }

        } catch (InterruptedException intEx) {
          // Ignore interrupts, but log a message
          intEx.printStackTrace();
        }
      }
    }

  }


  @Override
  public void doAsyncRequest(final Object requestData, final TimaResponse response, final ICallbackListener listener) {
    // Lazily initializes, which also starts the worker, though this path never uses it.
    super.doAsyncRequest(requestData, response, listener);

    TimaLogUtil.i("[OkHttp request]: " + requestData.toString());

    final Request httpRequest = new Request.Builder().url(requestData.toString()).build();

    OKHttpUtil.enqueue(httpRequest, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        listener.onFailure(TimaErrorCode.TIMA_ERROR_NETWORK_ERROR, "-- OKHttp onFailure()...");

      }

      @Override
      public void onResponse(Call call, Response httpResponse) throws IOException {
        // The caller's response object is filled in place and passed back through onSuccess.
        response.rawString = httpResponse.body().string();
        TimaLogUtil.i("[OkHttp response]: " + response.rawString);

        listener.onSuccess(response);
      }
    });
  }

  @Override
  public void doSyncRequest(final Object requestData, final TimaResponse response, final ICallbackListener listener) {
    super.doSyncRequest(requestData, response, listener);

    RequestEntry entry = new RequestEntry();
    entry.listener = listener;
    entry.requestData = requestData;
    entry.response = response;

    // The check lets sizes 0 to 10 through, so up to 11 entries can wait; with none taken, the
    // 12th call fails at once with -1.
    if (pendingRequests.size() > MAX_QUEUE_SIZE) {
      // Return failure for this request
      entry.listener.onFailure(-1,
              "-- System busy now.");
    } else if (exiting) {
      // Our engine is going to exit or has already exited
      entry.listener.onFailure(-3,
              "-- HttpEngine is going to exit!");
    } else {

      // Queued entries are reported later from the worker thread, not before this method returns.
      if (runThread != null) {
        runThread.enqueueRequest(entry);
      }
    }
  }

  @Override
  public void init() {
    super.init();

    if (runThread != null) {
      return;
    }

    runThread = new RunThread();
    runThread.start();
  }

  @Override
  public void uninit() {
    Log.d("HttpEngine", "uninit start...");
    super.uninit();

    // Wakes a worker blocked in wait so it sees initialized is false, fails the remaining entries
    // and leaves run.
    synchronized (pendingRequests) {
      pendingRequests.notifyAll();
    }
    if (runThread != null) {
      try {
        Log.d("HttpEngine", "uninit, enter join");
        // Waits at most 3000 ms; a worker still inside a blocking call is then left to finish on
        // its own.
        runThread.join(3000);
        Log.d("HttpEngine", "uninit, exit join");

      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      runThread = null;
    }

    // Resetting both flags lets a later init or request start a fresh worker.
    initialized = false;
    exiting = false;
    Log.d("HttpEngine", "uninit end...");

  }
}
