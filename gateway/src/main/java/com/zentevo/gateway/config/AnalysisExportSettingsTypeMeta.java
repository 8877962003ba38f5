/*
 * Describes the export settings resource to the gateway config system. It builds a default
 * AnalysisExportSettingsConfig and a singleton ResourceTypeMeta that ties that default to
 * AnalysisExportSettingsResource.RESOURCE_TYPE. AnalysisExportSettingsHandler passes META to its
 * superclass, so these two constants decide what the handler stores and starts from.
 */
package com.zentevo.gateway.config;

import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;

import java.util.List;
import java.util.Map;

public final class AnalysisExportSettingsTypeMeta {

    /**
     * Arguments are positional and must follow the AnalysisExportSettingsConfig constructor order
     * exactly; long runs of identical ints and booleans mean a shifted value still compiles. The
     * map and lists come from Map.of and List.of, so they are immutable, and Map.of gives no fixed
     * iteration order for its six entries.
     */
    public static final AnalysisExportSettingsConfig DEFAULT = new AnalysisExportSettingsConfig(
            true,
            false,
            "json",
            "analysis-export",
            true,
            false,
            "",
            "AUTO",
            "second",
            "MB",
            "hour",
            "INFO",
            2,
            "iso8601",
            "gateway",
            "UTC",
            true,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            30000,
            10,
            "disk",
            "",
            Map.of(
                    "resource.system.cpu.cpuUsage", 90.0,
                    "resource.system.memory.memoryUsage", 90.0,
                    "resource.system.disk.diskUsage", 95.0,
                    "database.dbDiag.ignitionDatasourceDetails.poolUtilization", 0.85,
                    "script.gwScripts.meta.durationMs", 5000.0,
                    "session.sessions.total", 500.0
            ),
            List.of("timer", "messageHandler", "schedule", "shutdown", "startup", "tagChange", "update"),
            List.of(),
            "incremental",
            "all",
            120000,
            5000,
            List.of("ALL"),
            List.of(),
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
    );

    /**
     * Must stay below DEFAULT: static fields initialise in textual order, so if META came first,
     * defaultConfig would receive null.
     */
    public static final ResourceTypeMeta<AnalysisExportSettingsConfig> META =
            ResourceTypeMeta.newBuilder(AnalysisExportSettingsConfig.class)
                    .singleton()
                    .resourceType(AnalysisExportSettingsResource.RESOURCE_TYPE)
                    .categoryName("Gateway Analyzer")
                    .defaultConfig(DEFAULT)
                    .build();

    private AnalysisExportSettingsTypeMeta() {
    }
}
