package com.zentevo.gateway.config;

/**
 * Saved auto-export settings, in the order AutoExportSettingsTypeMeta.DEFAULT passes them.
 */
public record AutoExportSettingsConfig(
        boolean autoExportEnabled,
        int autoExportIntervalSeconds,
        String autoExportFormat,
        String autoExportDestinationType,
        String autoExportDestinationUrl) {
}
