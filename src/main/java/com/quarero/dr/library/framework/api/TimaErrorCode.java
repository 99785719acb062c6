/*
 * Result codes for device requests, where 0 means success and each negative value names one kind
 * of failure.
 */
package com.quarero.dr.library.framework.api;

public class TimaErrorCode {

    public static final int TIMA_ERROR_OK = 0;
	public static final int TIMA_ERROR_UNKNOWN = -1;
	public static final int TIMA_ERROR_CMD_NOT_EXIST = -2;
	public static final int TIMA_ERROR_CMD_EXEC_FAIL = -3;
	public static final int TIMA_ERROR_NETWORK_ERROR =-4;
}
