package com.zentevo.gateway.config;

/**
 * Saved tag sync settings, in the order TagSyncSettingsTypeMeta.DEFAULT passes them.
 */
public record TagSyncSettingsConfig(
        boolean gwAnalyzerTagSyncEnabled,
        int gwAnalyzerTagSyncIntervalSeconds) {
}
