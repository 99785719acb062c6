/*
 * Callback for a device request, given either a response or an error code and message.
 */
package com.quarero.dr.library.framework;

import com.quarero.dr.library.framework.response.TimaResponse;

public interface ICallbackListener {
    public void onSuccess(TimaResponse response);

    public void onFailure(int errorCode, String errorMsg);
}
