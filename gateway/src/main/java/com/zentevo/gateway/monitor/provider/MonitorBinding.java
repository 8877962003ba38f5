package com.zentevo.gateway.monitor.provider;

/**
 * What a MonitorProvider builds around a default gateway monitor.
 */
public interface MonitorBinding {
}
