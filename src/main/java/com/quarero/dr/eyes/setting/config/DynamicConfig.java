/*
 * BaseConfig with no additions, used as the overlay that DefaultConfig.mix copies over defaults.
 */
package com.quarero.dr.eyes.setting.config;

public class DynamicConfig extends BaseConfig {
}
