/*
 * Gives a provider id and binds a default monitor into a MonitorBinding.
 */
package com.zentevo.gateway.monitor.provider;

import com.zentevo.gateway.monitor.Monitor;

public interface MonitorProvider {
    String getProviderId();

    MonitorBinding bind(Monitor defaultGatewayMonitor);
}
