/*
 * Base engine that tracks initialized and exiting flags; both request methods only initialize
 * lazily, leaving queuing and sending to subclasses, which use MAX_QUEUE_SIZE and RequestEntry.
 */
package com.quarero.dr.library.network;

import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.response.TimaResponse;

public class Engine {
  protected static final int MAX_QUEUE_SIZE = 10;

  protected boolean initialized = false;
  protected boolean exiting = false;

  class RequestEntry {
    public Object requestData;
    public TimaResponse response;
    public ICallbackListener listener;
  }

  public void init() {
    // After uninit sets exiting, init does nothing until a subclass clears the flag.
    if (exiting) {
      return;
    }
    initialized = true;
  }

  public void uninit() {
    exiting = true;
    initialized = false;
  }

  public void doSyncRequest(Object requestData, final TimaResponse response, final ICallbackListener listener) {
    if (!initialized) {
      init();
    }
  }

  public void doAsyncRequest(final Object requestData, final TimaResponse response, final ICallbackListener listener) {
    if (!initialized) {
      init();
    }
  }
}
