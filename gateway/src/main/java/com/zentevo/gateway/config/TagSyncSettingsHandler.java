/*
 * Gives the gateway a singleton resource handler for TagSyncSettingsConfig, configured only by
 * TagSyncSettingsTypeMeta.META.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.SingletonResourceHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public class TagSyncSettingsHandler extends SingletonResourceHandler<TagSyncSettingsConfig> {

    public TagSyncSettingsHandler(GatewayContext context) {
        super(context, TagSyncSettingsTypeMeta.META);
    }
}
