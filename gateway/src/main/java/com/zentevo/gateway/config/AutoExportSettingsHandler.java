/*
 * Gives the gateway a singleton resource handler for AutoExportSettingsConfig, configured only by
 * AutoExportSettingsTypeMeta.META.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.SingletonResourceHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public class AutoExportSettingsHandler extends SingletonResourceHandler<AutoExportSettingsConfig> {

    public AutoExportSettingsHandler(GatewayContext context) {
        super(context, AutoExportSettingsTypeMeta.META);
    }
}
