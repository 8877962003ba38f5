/*
 * Pairs a default TagSyncSettingsConfig with a singleton ResourceTypeMeta, which
 * TagSyncSettingsHandler uses.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;

public final class TagSyncSettingsTypeMeta {

    /**
     * Two positional arguments; DEFAULT stays above META so META's defaultConfig is not null.
     */
    public static final TagSyncSettingsConfig DEFAULT = new TagSyncSettingsConfig(
            true,
            3600
    );

    public static final ResourceTypeMeta<TagSyncSettingsConfig> META =
            ResourceTypeMeta.newBuilder(TagSyncSettingsConfig.class)
                    .singleton()
                    .resourceType(TagSyncSettingsResource.RESOURCE_TYPE)
                    .categoryName("Gateway Analyzer")
                    .defaultConfig(DEFAULT)
                    .build();

    private TagSyncSettingsTypeMeta() {
    }
}
