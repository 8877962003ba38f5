/*
 * Pairs a default AutoExportSettingsConfig with a singleton ResourceTypeMeta, which
 * AutoExportSettingsHandler uses.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;

public final class AutoExportSettingsTypeMeta {

    /**
     * Five positional arguments in AutoExportSettingsConfig constructor order.
     */
    public static final AutoExportSettingsConfig DEFAULT = new AutoExportSettingsConfig(
            false,
            300,
            "json",
            "none",
            ""
    );

    /**
     * DEFAULT must be declared above this field, because static initialisers run top to bottom.
     */
    public static final ResourceTypeMeta<AutoExportSettingsConfig> META =
            ResourceTypeMeta.newBuilder(AutoExportSettingsConfig.class)
                    .singleton()
                    .resourceType(AutoExportSettingsResource.RESOURCE_TYPE)
                    .categoryName("Gateway Analyzer")
                    .defaultConfig(DEFAULT)
                    .build();

    private AutoExportSettingsTypeMeta() {
    }
}
