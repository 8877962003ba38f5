/*
 * Gives the gateway a singleton resource handler for AnalysisExportSettingsConfig, set up entirely
 * by AnalysisExportSettingsTypeMeta.META and adding no behaviour of its own.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.SingletonResourceHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public class AnalysisExportSettingsHandler extends SingletonResourceHandler<AnalysisExportSettingsConfig> {

    public AnalysisExportSettingsHandler(GatewayContext context) {
        super(context, AnalysisExportSettingsTypeMeta.META);
    }
}
