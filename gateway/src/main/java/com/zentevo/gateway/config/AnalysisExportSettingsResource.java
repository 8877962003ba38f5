/*
 * Holds the one ResourceType, named by the pair "gateway-analyzer" and "export-settings", that
 * AnalysisExportSettingsTypeMeta binds the export settings to.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

public final class AnalysisExportSettingsResource {

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
            "gateway-analyzer",
            "export-settings"
    );

    private AnalysisExportSettingsResource() {
    }
}
