package com.quarero.dr.library.connect;

/**
 * 与AP连接的状态
 */
public enum ConnectState {
    /** 初始状态，未连接。 */
    CONNECT_NONE,
    /** 正在连接AP */
    CONNECT_AP,
    /** 已连接到AP */
    CONNECT_AP_SUCCESS,
    /** 连接AP失败 */
    CONNECT_AP_FAILURE,

    /** 正在检查AP */
    CHECK_AP,
    /** 检查AP成功，可以连接后台服务了 */
    CHECK_AP_SUCCESS,
    /** 检查AP失败，可能是初始化错误、后台服务无响应、AP不可用等原因 */
    CHECK_AP_FAILURE,

    /** 设备断开 */
    DEVICE_DISCONNECT,;

}
