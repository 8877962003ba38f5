/*
 * Builds the database monitor's snapshot map from the gateway's datasource manager. collect walks
 * every datasource once, adding one row per datasource and summing their queries per second. It
 * then scales that sum by the unit throughputUnit picks from the settings held since construction.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.datasource.Datasource;
import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row a datasource with its pool use, and the datasources' summed query rate in the
 * settings' throughputTimeUnit.
 */
public class DatabaseMonitor extends BaseMonitor {
    private final AnalysisExportSettingsConfig settings;

    public DatabaseMonitor(GatewayContext context, AnalysisExportSettingsConfig settings) {
        super(context);
        // A null settings argument falls back to the defaults, so throughputUnit always has a
        // config to read.
        this.settings = settings != null ? settings : AnalysisExportSettingsTypeMeta.DEFAULT;
    }

    @Override
    public String getName() {
        return "databaseMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        DatasourceManager manager = context.getDatasourceManager();
        // This shape carries only "available" and "error" and no "dbDiag" key, while a successful
        // snapshot has no "available" key.
        if (manager == null) {
            snapshot.put("available", false);
            snapshot.put("error", "Datasource manager is not available.");
            return snapshot;
        }

        String unit = throughputUnit();
        List<Map<String, Object>> rows = new ArrayList<>();
        // With no datasources the sum stays 0, so throughput is 0 and the details list is empty.
        double queriesPerSecond = 0.0;
        for (Datasource datasource : manager.getDatasources()) {
            int active = datasource.getActiveConnections();
            int max = datasource.getMaxConnections();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("datasourceName", datasource.getName());
            row.put("dbName", datasource.getDatabaseName());
            row.put("status", datasource.getStatus());
            row.put("activeConnections", active);
            row.put("maxConnections", max);
            // A pool without a maximum has no utilization to report, so it reads as 0.
            row.put("poolUtilization", max > 0 ? round((double) active / max, 4) : 0.0);
            rows.add(row);
            queriesPerSecond += datasource.getQueriesPerSecond();
        }

        // The summed rate is per second, so it is multiplied by the unit's length. For example,
        // datasources at 1.5 and 2.0 queries per second sum to 3.5, which becomes 210.0 when the
        // unit is "minute".
        double perUnit = "hour".equals(unit) ? 3600.0 : ("minute".equals(unit) ? 60.0 : 1.0);
        Map<String, Object> dbDiag = new LinkedHashMap<>();
        dbDiag.put("ignitionDatasourceDetails", rows);
        dbDiag.put("throughput", round(queriesPerSecond * perUnit, 2));
        dbDiag.put("throughputTimeUnit", unit);
        snapshot.put("dbDiag", dbDiag);
        return snapshot;
    }

    /**
     * "minute" or "hour", ignoring case; anything else is "second".
     */
    private String throughputUnit() {
        String unit = settings.throughputTimeUnit();
        if ("minute".equalsIgnoreCase(unit) || "hour".equalsIgnoreCase(unit)) {
            // Lowercasing lets "MINUTE" match the exact comparisons in collect. A null unit fails
            // both checks and reads as "second".
            return unit.toLowerCase();
        }
        return "second";
    }
}
