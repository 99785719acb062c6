/*
 * Maps each device command onto one HTTP round trip whose wire format and transport come from a
 * subclass through getEncoder, getDecoder, doRequest and getUrl. Every adap4 method follows the
 * same path. createResponse picks a response object, and the encoder turns the TimaRequest into a
 * parameter object. A null result is reported as an unknown command; otherwise the parameters are
 * appended to the HTTP_URL base and handed to doRequest with a wrapping callback. On success the
 * matching decoder method fills the response, and dispatchResponse turns its status into onSuccess
 * or onFailure, while a transport failure becomes a network error. The mResponse field is shared
 * and is overwritten by every call to createResponse.
 */
package com.quarero.dr.library.adapter;

import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaErrorCode;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaFileListResponse;
import com.quarero.dr.library.framework.response.TimaFileResponse;
import com.quarero.dr.library.framework.response.TimaGeneralResponse;
import com.quarero.dr.library.framework.response.TimaResponse;

/**
 * Subclasses decide how commands are encoded, sent and decoded; this class only fixes the order of
 * those steps and how outcomes map to listener calls, so none of the adap4 methods perform I/O
 * themselves.
 */
public abstract class Adapter {
	/**
	 * Chooses the concrete response class in createResponse: GENERAL builds a TimaGeneralResponse,
	 * FILE_LIST a TimaFileListResponse and FILE a TimaFileResponse.
	 */
	public enum RESPONSE_TYPE {
		RESPONSE_TYPE_GENERAL,
		RESPONSE_TYPE_FILE_LIST,
		RESPONSE_TYPE_FILE
	}
	
	/**
	 * The adap4 methods reach the encoder and decoder only through getEncoder() and getDecoder(),
	 * so any link between these fields and the objects actually used is set up by the subclass.
	 */
	public RequestEncoder mEncoder = null;
	public ResponseDecoder mDecoder = null;
	/**
	 * Holds the object built by the latest createResponse call and is replaced on every command,
	 * so with overlapping requests it refers to the newest one, while each callback keeps working
	 * on its own response.
	 */
	public TimaResponse    mResponse = null;
	
	/**
	 * Called afresh by every adap4 method before anything is sent; a null return from its req4
	 * method is what marks a command as not existing for this adapter.
	 */
	public abstract RequestEncoder getEncoder();
	/**
	 * Called inside each success callback, after the transport has finished, so the decoder used
	 * is the one returned when the reply arrives, not when the request was made.
	 */
	public abstract ResponseDecoder getDecoder();
	
	/**
	 * Performs the transport. In every caller here, request is the String formed from the HTTP_URL
	 * base plus the encoder's parameters, response is the freshly created object, and listener is
	 * a wrapper: its onSuccess expects the response to decode and its onFailure an HTTP error code
	 * and message.
	 */
	public abstract void doRequest(Object request, TimaResponse response, final ICallbackListener listener);
	/**
	 * Supplies the base that parameters are appended to; every caller asks for FILE_TYPE.HTTP_URL
	 * and inserts no separator, so the base and the encoder's output must join directly.
	 */
	public abstract String getUrl(TimaApi.FILE_TYPE fileType);
	
	/**
	 * Builds a new response of the requested kind, stores it in mResponse and returns that same
	 * object. If a constant were added to RESPONSE_TYPE without a case here, mResponse would keep
	 * its previous value and that older object would be returned.
	 */
	protected TimaResponse createResponse(RESPONSE_TYPE rType) {
		switch (rType) {
		case RESPONSE_TYPE_GENERAL:
			mResponse = new TimaGeneralResponse();
			break;
		case RESPONSE_TYPE_FILE_LIST:
			mResponse = new TimaFileListResponse();
			break;
		case RESPONSE_TYPE_FILE:
			mResponse = new TimaFileResponse();
			break;
		}
		
		return mResponse;
	}
	
	/**
	 * Any transport failure becomes TIMA_ERROR_NETWORK_ERROR with a fixed message; the listener
	 * receives neither httpErrorCode nor message. With a null listener the call does nothing.
	 */
	protected void handleNetworkError(final int httpErrorCode, final String message, final ICallbackListener listener) {
		if (listener != null) {
			listener.onFailure(TimaErrorCode.TIMA_ERROR_NETWORK_ERROR, "[Error] Network error.");
		}
	}
	
	/**
	 * Used when the encoder returns null, before any request is built. The listener gets
	 * TIMA_ERROR_CMD_NOT_EXIST on the caller's own thread, before the adap4 method returns; with a
	 * null listener nothing is reported.
	 */
	protected void reportCommandNotExist(final ICallbackListener listener) {
		if (listener != null) {
			listener.onFailure(TimaErrorCode.TIMA_ERROR_CMD_NOT_EXIST, "[Error] Command not exist.");
		}
	}
	
	/**
	 * A status of 0 sends the whole response to onSuccess. Any other status calls onFailure with
	 * resp.value as the code and the status in the text; for example status 2 with value 5 gives
	 * onFailure(5, "[Error] Command execute fail - 2"). resp is read only when a listener is
	 * present, and then it must not be null.
	 */
	protected void dispatchResponse(TimaResponse resp, final ICallbackListener listener) {
		if (listener != null) {
			if (resp.status != 0) {
				listener.onFailure(resp.value, "[Error] Command execute fail - " + resp.status);
			} else {
				listener.onSuccess(resp);
			}
		}
	}
	
	/**
	 * Template that every command method below repeats with its own encoder and decoder pair. The
	 * response is created first and the encoder is asked for parameters; only a non-null result
	 * leads to getUrl and doRequest. An unsupported command therefore causes no network traffic
	 * and is reported before this method returns.
	 */
	public void adap4CheckDevice(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		// Whatever object the encoder returns is appended by string concatenation, so its toString
		// forms the tail of the request; a base B and parameters P give the string BP with nothing
		// inserted between them.
		final Object params = getEncoder().req4CheckDevice(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			// The wrapper captures request and the caller's listener. It hands the decoder the
			// response object that doRequest passes back, which need not be the same instance as
			// resp.
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4CheckDevice(request, response);
					// Dispatch runs after decoding, so the status and value it reads are taken
					// only once res4CheckDevice has had the chance to fill them from the reply.
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					// Only the fact of failure goes forward: handleNetworkError reports
					// TIMA_ERROR_NETWORK_ERROR with its own fixed text.
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * req4DeleteFile builds the parameters from request. If it returns null, the listener hears
	 * TIMA_ERROR_CMD_NOT_EXIST and doRequest is never called.
	 */
	public void adap4DeleteFile(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4DeleteFile(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4DeleteFile(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Builds a general response like most commands; only adap4GetFileList asks createResponse for
	 * the file-list type.
	 */
	public void adap4EnterMediaList(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4EnterMediaList(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4EnterMediaList(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The caller's listener can see three outcomes: command-not-exist at once, the network error
	 * from the wrapper's onFailure, or the status-based result after res4EnterPlay has run.
	 */
	public void adap4EnterPlay(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4EnterPlay(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4EnterPlay(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A null listener still lets the request be encoded, sent and decoded; every report helper
	 * checks for null, so the result is simply dropped.
	 */
	public void adap4ExitPlay(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4ExitPlay(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4ExitPlay(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * No try block surrounds the encoder or getUrl calls, so an exception from req4Format or
	 * getUrl reaches the caller of this method rather than the listener.
	 */
	public void adap4Format(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4Format(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4Format(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The URL base is fetched from getUrl on every call, so a change in what the subclass returns
	 * applies to the next command with no reset here.
	 */
	public void adap4GetAllSettings(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetAllSettings(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					// getDecoder() is looked up inside the callback, so the decoder used is
					// whichever one the subclass returns when the reply arrives.
					getDecoder().res4GetAllSettings(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The method returns nothing; the result reaches the caller only as the response passed to
	 * onSuccess or as a code and message in onFailure.
	 */
	public void adap4GetCameraCount(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetCameraCount(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetCameraCount(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Codes reaching the caller's onFailure come from two sources: TimaErrorCode constants
	 * produced in this class, and resp.value taken from a decoded reply with non-zero status.
	 */
	public void adap4GetDeviceInfo(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetDeviceInfo(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetDeviceInfo(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The request object is captured by reference and read again by res4GetDeviceMode when the
	 * reply arrives, so changing its fields before then changes what the decoder sees.
	 */
	public void adap4GetDeviceMode(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetDeviceMode(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetDeviceMode(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * When res4GetExposure leaves status at 0, the caller gets onSuccess with that response
	 * whatever value holds; value matters only on the failure branch.
	 */
	public void adap4GetExposure(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetExposure(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetExposure(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * An exception thrown by res4GetFWVersion or by the caller's listener propagates out of the
	 * wrapper's onSuccess into whatever code in doRequest invoked it.
	 */
	public void adap4GetFWVersion(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetFWVersion(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetFWVersion(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Uses RESPONSE_TYPE_FILE_LIST, so doRequest receives a TimaFileListResponse to pass back for
	 * decoding instead of the general response the other commands use.
	 */
	public void adap4GetFileList(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_FILE_LIST);
		final Object params = getEncoder().req4GetFileList(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					// The requested type is copied onto the response before decoding, so both
					// res4GetFileList and the caller's listener can read which kind of list was
					// asked for. Moving this after the decoder call would hide it from the
					// decoder.
					response.type = request.type;
					getDecoder().res4GetFileList(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Uses a TimaGeneralResponse; unlike the file-list query, nothing from request is copied onto
	 * the response before res4GetFlickerFrequency runs.
	 */
	public void adap4GetFlickerFrequency(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetFlickerFrequency(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetFlickerFrequency(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Each call creates its own response and wrapper, so two overlapping queries keep separate
	 * results even though mResponse ends up pointing at the later one.
	 */
	public void adap4GetGSensor(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetGSensor(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetGSensor(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Like the other commands, asks getUrl only for the HTTP_URL base; whatever res4GetLiveUrl
	 * decodes reaches the caller only inside the response given to onSuccess.
	 */
	public void adap4GetLiveUrl(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetLiveUrl(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetLiveUrl(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * doRequest decides which thread runs the wrapper callbacks, and so the caller's listener on
	 * the success and network-error paths. Only the command-not-exist report is certain to run on
	 * the calling thread.
	 */
	public void adap4GetLoopingVideo(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetLoopingVideo(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetLoopingVideo(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A subclass can make this query unsupported by having req4GetMotionDetect return null; the
	 * caller then gets TIMA_ERROR_CMD_NOT_EXIST and no URL is built.
	 */
	public void adap4GetMotionDetect(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetMotionDetect(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetMotionDetect(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * If decoding leaves status 1 and value 7, the caller receives onFailure(7, "[Error] Command
	 * execute fail - 1") instead of the response.
	 */
	public void adap4GetPictureResolution(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetPictureResolution(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetPictureResolution(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The local resp is handed to doRequest and not read again here; what the caller receives is
	 * the object passed to the wrapper's onSuccess.
	 */
	public void adap4GetPowerSaving(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetPowerSaving(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetPowerSaving(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A new command needs a matching req4 method on RequestEncoder and res4 method on
	 * ResponseDecoder, plus a copy of this shape that keeps the create, encode, null-check, send,
	 * decode, dispatch order.
	 */
	public void adap4GetRecordMode(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetRecordMode(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetRecordMode(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Nothing here retries or times out. If doRequest never calls the wrapper, the caller's
	 * listener is never called either.
	 */
	public void adap4GetRecordStatus(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetRecordStatus(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetRecordStatus(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A transport failure skips res4GetSDCardStatus, so the response is neither decoded nor passed
	 * to the caller; only the generic network error is reported.
	 */
	public void adap4GetSDCardStatus(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetSDCardStatus(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetSDCardStatus(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * req4GetSoundIndicator and res4GetSoundIndicator are paired only by this method calling both;
	 * nothing here checks that they agree on a format.
	 */
	public void adap4GetSoundIndicator(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetSoundIndicator(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetSoundIndicator(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The request is only read here, never written back, so the outcome arrives only through the
	 * listener.
	 */
	public void adap4GetTVSystem(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetTVSystem(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetTVSystem(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Encoding runs on the calling thread before doRequest, so any time spent in req4GetUpsidedown
	 * delays this method's return.
	 */
	public void adap4GetUpsidedown(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetUpsidedown(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetUpsidedown(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * With a null listener the reply is still decoded by res4GetVideoResolution; only the final
	 * report through dispatchResponse is skipped.
	 */
	public void adap4GetVideoResolution(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetVideoResolution(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetVideoResolution(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * getUrl is called only after the encoder has produced non-null parameters, so it is never
	 * consulted for a command the encoder rejects.
	 */
	public void adap4GetWDRState(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetWDRState(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetWDRState(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * On status 0 the caller receives the same response object the decoder filled, so the fields
	 * res4GetWatermark sets are what the caller reads.
	 */
	public void adap4GetWatermark(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetWatermark(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetWatermark(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The failure code the caller sees is whatever res4GetWhiteBalance leaves in value, because
	 * dispatchResponse forwards it unchanged when status is non-zero.
	 */
	public void adap4GetWhiteBalance(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetWhiteBalance(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetWhiteBalance(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The query and the reply shape are defined entirely by req4GetWifiInfo and res4GetWifiInfo;
	 * this method only orders the calls and routes the outcome.
	 */
	public void adap4GetWifiInfo(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetWifiInfo(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetWifiInfo(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Uses the same HTTP_URL base as every other command; only the encoder's output makes this
	 * request differ from the rest.
	 */
	public void adap4GetWifiName(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4GetWifiName(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4GetWifiName(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Shares its flow with adap4UnlockFile and adap4DeleteFile; each depends on its own encoder
	 * method to turn the request's contents into parameters.
	 */
	public void adap4LockFile(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4LockFile(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4LockFile(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}	
	}
	
	/**
	 * res4QueryCmds runs only after doRequest reports a completed call. The command-not-exist path
	 * and the network-error path never reach the decoder.
	 */
	public void adap4QueryCmds(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4QueryCmds(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4QueryCmds(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The second argument passed to the wrapper's onFailure is not forwarded, so listeners of this
	 * command see only the fixed network-error text on transport failure.
	 */
	public void adap4QueryMenuItem(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4QueryMenuItem(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4QueryMenuItem(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Both req4QueryMovieSize and res4QueryMovieSize receive the same request instance, so the
	 * decoder can use what the encoder was given.
	 */
	public void adap4QueryMovieSize(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4QueryMovieSize(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4QueryMovieSize(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * An HTTP error from the transport becomes TIMA_ERROR_NETWORK_ERROR here as for every command;
	 * the specific HTTP code goes no further than handleNetworkError.
	 */
	public void adap4ReconnectWifi(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4ReconnectWifi(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4ReconnectWifi(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Success is judged only by dispatchResponse comparing the decoded status with 0; this method
	 * adds no check of its own.
	 */
	public void adap4RestoreFactory(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4RestoreFactory(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4RestoreFactory(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Whatever the request carries must travel through req4SendHUDData into the URL string, since
	 * doRequest receives nothing but that string, the response and the wrapper.
	 */
	public void adap4SendHUDData(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SendHUDData(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SendHUDData(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A null return from req4SetCamera stops the command before any request is made, with
	 * TIMA_ERROR_CMD_NOT_EXIST reported straight to the listener.
	 */
	public void adap4SetCamera(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetCamera(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetCamera(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Setters use the same general response as getters. res4SetContrast fills the outcome, and
	 * dispatchResponse reports it by status.
	 */
	public void adap4SetContrast(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetContrast(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetContrast(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Trace of success: parameters P from req4SetDate join the base B as BP, doRequest sends it,
	 * res4SetDate fills the response, and status 0 leads to onSuccess with that response.
	 */
	public void adap4SetDate(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetDate(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetDate(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * An exception from getEncoder() or req4SetExposure escapes to the caller; by then
	 * createResponse has already replaced mResponse.
	 */
	public void adap4SetExposure(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetExposure(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetExposure(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * As elsewhere, the wrapper's onFailure ignores which HTTP code occurred, so every transport
	 * failure looks the same to this command's listener.
	 */
	public void adap4SetFlickerFrequency(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetFlickerFrequency(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetFlickerFrequency(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Each invocation builds a separate wrapper bound to its own request, so replies to several
	 * calls are decoded against the request that produced them.
	 */
	public void adap4SetGSensor(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetGSensor(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetGSensor(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The value being set reaches the transport only in the string built from req4SetGps;
	 * doRequest is not given the request object itself.
	 */
	public void adap4SetGps(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetGps(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetGps(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The caller's listener fires after res4SetLoopingVideo, never before, so it always sees the
	 * decoded state on the success path.
	 */
	public void adap4SetLoopingVideo(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetLoopingVideo(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetLoopingVideo(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The general response type is used here; createResponse returns a new TimaGeneralResponse, so
	 * no result from an earlier command carries over.
	 */
	public void adap4SetMobileNetwork(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetMobileNetwork(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetMobileNetwork(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * If the listener is null and the encoder returns null, the call has no effect beyond
	 * replacing mResponse.
	 */
	public void adap4SetMotionDetect(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetMotionDetect(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetMotionDetect(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The status check in dispatchResponse treats any non-zero status as failure, whatever its
	 * sign or size, and passes value through as the code.
	 */
	public void adap4SetParkingMode(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetParkingMode(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetParkingMode(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * getDecoder() is called only on the success path, so a transport failure never touches the
	 * decoder for this command.
	 */
	public void adap4SetPictureResolution(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetPictureResolution(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetPictureResolution(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The caller cannot tell from the returned value whether a request was sent; only the listener
	 * distinguishes command-not-exist from a sent request.
	 */
	public void adap4SetPowerSaving(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetPowerSaving(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetPowerSaving(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Same order as the other setters: response object, encoder, null check, URL plus parameters,
	 * doRequest, then decode and dispatch inside the wrapper.
	 */
	public void adap4SetRecordMode(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetRecordMode(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetRecordMode(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The wrapper is created per call and holds the only path from the transport back to the
	 * caller's listener for this command.
	 */
	public void adap4SetSoundIndicator(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetSoundIndicator(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetSoundIndicator(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * res4SetTVSystem is given the response that doRequest passed back; if the transport supplies
	 * a different instance than resp, that one is what gets decoded and reported.
	 */
	public void adap4SetTVSystem(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetTVSystem(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetTVSystem(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The parameters come only from req4SetTime applied to request; this method adds nothing of
	 * its own to them.
	 */
	public void adap4SetTime(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetTime(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetTime(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A reply with status 3 and value 9 reaches the caller as onFailure(9, "[Error] Command
	 * execute fail - 3").
	 */
	public void adap4SetTimeLapse(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetTimeLapse(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetTimeLapse(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Encoding, URL building and the doRequest call all happen before this method returns;
	 * decoding waits for the wrapper's onSuccess.
	 */
	public void adap4SetUpsidedown(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetUpsidedown(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetUpsidedown(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Command-not-exist and network errors both use TimaErrorCode constants, while a failed
	 * decoded reply uses the device-supplied value, so the caller can tell which stage failed.
	 */
	public void adap4SetVideoResolution(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetVideoResolution(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetVideoResolution(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * mResponse points at this call's response only until the next adap4 call runs createResponse,
	 * so code reading the field after the reply may see a later command's object.
	 */
	public void adap4SetWDRState(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetWDRState(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetWDRState(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Nothing from the reply is applied to the request object here; any state the caller needs
	 * must be read from the response given to onSuccess.
	 */
	public void adap4SetWatermark(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetWatermark(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetWatermark(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The dispatch step reads status and value from the response passed to the wrapper, not from
	 * the local resp, so the instance doRequest hands back is the one that counts.
	 */
	public void adap4SetWhiteBalance(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetWhiteBalance(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetWhiteBalance(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The value to set is carried only in the string from req4SetWifiName, since that string is
	 * the only request data doRequest receives.
	 */
	public void adap4SetWifiName(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetWifiName(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetWifiName(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Like every command, the request data travels to doRequest only inside the concatenated URL
	 * string produced from req4SetWifiPassword.
	 */
	public void adap4SetWifiPassword(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SetWifiPassword(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SetWifiPassword(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Repeated calls each send a separate request; nothing here guards against a second call while
	 * an earlier one is still waiting for a reply.
	 */
	public void adap4StartRecord(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4StartRecord(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4StartRecord(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The listener is told the outcome exactly as for other commands; this method keeps no record
	 * of whether the call succeeded.
	 */
	public void adap4StartSession(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4StartSession(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4StartSession(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
		
	}
	
	/**
	 * Success and failure for this command are decided entirely by the status res4StopRecord
	 * leaves in the response.
	 */
	public void adap4StopRecord(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4StopRecord(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4StopRecord(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
		
	}
	
	/**
	 * As with adap4StartSession, no state is kept between the two calls, so pairing them is left
	 * to the caller.
	 */
	public void adap4StopSession(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4StopSession(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4StopSession(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
		
	}
	
	/**
	 * The same request instance is passed to both req4SwitchDeviceMode and res4SwitchDeviceMode,
	 * so both see the same fields unless the caller changes them in between.
	 */
	public void adap4SwitchDeviceMode(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4SwitchDeviceMode(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4SwitchDeviceMode(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * A transport failure is reported through handleNetworkError without touching the response; on
	 * success the decoded response goes through dispatchResponse.
	 */
	public void adap4TakePicture(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4TakePicture(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4TakePicture(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * The caller learns the result only through the listener, on the thread doRequest uses for its
	 * callbacks.
	 */
	public void adap4TriggerLiveView(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4TriggerLiveView(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4TriggerLiveView(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * If req4TriggerRawEnc returns null, the command is rejected immediately; otherwise its
	 * parameters follow the HTTP_URL base with nothing inserted between them.
	 */
	public void adap4TriggerRawEnc(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4TriggerRawEnc(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4TriggerRawEnc(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
	/**
	 * Last command in the set, with the same flow as adap4LockFile: encode, send, decode with
	 * res4UnlockFile, then report by status.
	 */
	public void adap4UnlockFile(final TimaRequest request, final ICallbackListener listener) {
		final TimaResponse resp = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
		final Object params = getEncoder().req4UnlockFile(request);
		
		if (params == null) {
			reportCommandNotExist(listener);
		} else {
			doRequest(getUrl(TimaApi.FILE_TYPE.HTTP_URL) + params, resp, new ICallbackListener() {
				@Override
				public void onSuccess(TimaResponse response) {
					getDecoder().res4UnlockFile(request, response);
					dispatchResponse(response, listener);
				}

				@Override
				public void onFailure(int httpErrorCode, String message) {
					handleNetworkError(httpErrorCode, message, listener);
				}
			});
		}
	}
	
}
