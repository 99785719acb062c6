package com.quarero.dr.eyes.setting.proxy;

/**
 * 设置类代理监听器
 *
 */
public interface SettingProxyListener {
    /**
     * 调用接口之前执行的动作
     */
    void preCallAPI();

    /**
     * 调用接口以后执行的动作
     */
    void afterCallAPI();
}
