/*
 * Serves one gateway route that reads or replaces three groups of settings: analysis export,
 * auto-export and tag sync. Every request is first authorized, then the three settings handlers
 * are resolved and trial mode is detected. A POST builds fresh config records from the JSON body
 * and saves them in a fixed order, then runs an optional callback. Any other method returns the
 * stored configs. Both paths share buildSettingsMap, which flattens the configs under the same
 * keys the POST body uses, so a client can send back what it read.
 */
package com.zentevo.gateway.export;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import com.zentevo.gateway.config.AutoExportSettingsConfig;
import com.zentevo.gateway.config.AutoExportSettingsHandler;
import com.zentevo.gateway.config.AutoExportSettingsTypeMeta;
import com.zentevo.gateway.config.MonitorFieldCatalog;
import com.zentevo.gateway.config.TagSyncSettingsConfig;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsTypeMeta;
import com.zentevo.gateway.RequestAuth;
import com.zentevo.gateway.TrialModeDetector;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gateway route for reading and updating Gateway Analyzer settings. */
public class AnalyzerSettingsRouteHandler implements RouteHandler {
    /**
     * Baseline KPI thresholds keyed by metric path. parseKpiThresholds starts from a copy of this
     * map, so submitted keys override entries and keys left out keep these values. It is also the
     * fallback when a stored config has no thresholds, and it is returned unchanged as
     * availableKpiThresholds.
     */
    private static final Map<String, Double> defaultKpiThresholds = Map.of(
        "resource.system.cpu.cpuUsage", 90.0,
        "resource.system.memory.memoryUsage", 90.0,
        "resource.system.disk.diskUsage", 95.0,
        "database.dbDiag.ignitionDatasourceDetails.poolUtilization", 0.85,
        "script.gwScripts.meta.durationMs", 5000.0,
        "session.sessions.total", 500.0);
    /**
     * The suppliers are called on each request rather than once at construction, so a handler or
     * name list that appears later is picked up. The three handler suppliers must return non-null,
     * or the request fails with IllegalStateException.
     */
    private final Supplier<AnalysisExportSettingsHandler> analysisExportHandlerSupplier;
    private final Supplier<AutoExportSettingsHandler> autoExportHandlerSupplier;
    private final Supplier<TagSyncSettingsHandler> tagSyncHandlerSupplier;
    /**
     * These two suppliers may be null, return null or throw; getAvailableDatasources and
     * getAvailableTagProviders turn any of those cases into an empty list.
     */
    private final Supplier<List<String>> datasourceNamesSupplier;
    private final Supplier<List<String>> tagProviderNamesSupplier;
    /**
     * May be null, in which case null is passed to TrialModeDetector.
     */
    private final Supplier<GatewayContext> gatewayContextSupplier;
    /**
     * Optional callback. It runs only after all three settings updates have completed.
     */
    private final Runnable onSettingsSaved;

    public AnalyzerSettingsRouteHandler(
        Supplier<AnalysisExportSettingsHandler> analysisExportHandlerSupplier,
        Supplier<AutoExportSettingsHandler> autoExportHandlerSupplier,
        Supplier<TagSyncSettingsHandler> tagSyncHandlerSupplier,
        Supplier<List<String>> datasourceNamesSupplier,
        Supplier<List<String>> tagProviderNamesSupplier,
        Supplier<GatewayContext> gatewayContextSupplier,
        Runnable onSettingsSaved) {
        this.analysisExportHandlerSupplier = analysisExportHandlerSupplier;
        this.autoExportHandlerSupplier = autoExportHandlerSupplier;
        this.tagSyncHandlerSupplier = tagSyncHandlerSupplier;
        this.datasourceNamesSupplier = datasourceNamesSupplier;
        this.tagProviderNamesSupplier = tagProviderNamesSupplier;
        this.gatewayContextSupplier = gatewayContextSupplier;
        this.onSettingsSaved = onSettingsSaved;
    }

    @Override
    public Object handle(RequestContext context, HttpServletResponse response) throws Exception {
        // Authorization comes before any handler lookup, so a rejected caller never reads or
        // writes settings.
        if (!RequestAuth.authorize(context, response)) {
            return new JSONObject(Map.of("ok", false, "error", "Unauthorized"));
        }
        // The handlers are resolved before the method is checked. A missing handler therefore
        // fails reads as well as writes, even though a read only needs getResource.
        AnalysisExportSettingsHandler handler = getAnalysisExportHandler();
        AutoExportSettingsHandler autoExportHandler = getAutoExportHandler();
        TagSyncSettingsHandler tagSyncHandler = getTagSyncHandler();
        // Trial mode is computed for both paths because every response reports it as trialMode and
        // settingsLocked.
        boolean trialMode = TrialModeDetector.isTrialMode(gatewayContextSupplier != null ? gatewayContextSupplier.get() : null);
        String method = context.getMethod().name();
        // Only POST writes. Every other method, including PUT or DELETE, falls through to the read
        // path at the end.
        if ("POST".equalsIgnoreCase(method)) {
            if (trialMode) {
                // In trial mode a POST is refused with 403 before the body is read, so nothing is
                // parsed or saved.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Settings are locked in trial mode.");
                return new JSONObject(Map.of("ok", false, "error", "Settings are locked in trial mode.", "trialMode", true));
            }
            // A body that is not a JSON object makes the JSONObject constructor throw, and that
            // exception propagates out of handle.
            JSONObject body = new JSONObject(context.readBody());
            List<String> invalidExcludedFields = new ArrayList<>();
            // The catalog collects rejected names into invalidExcludedFields. If even one entry is
            // invalid, the whole request is answered with 400 and none of the three groups is
            // saved.
            List<String> excludedMonitorFields = MonitorFieldCatalog.normalizeAndValidateExcluded(
                parseStringList(body.optJSONArray("excludedMonitorFields")),
                invalidExcludedFields);
            if (!invalidExcludedFields.isEmpty()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid excludedMonitorFields: " + String.join(", ", invalidExcludedFields));
                return new JSONObject(Map.of("ok", false, "error", "Invalid excludedMonitorFields"));
            }

            // Every field is optional, and a missing key takes the literal default shown here, not
            // the stored value. A partial POST therefore resets omitted fields. For example,
            // posting only {"logLevel":"DEBUG"} also sets numericPrecision back to 2 even if 4 was
            // stored.
            AnalysisExportSettingsConfig next = new AnalysisExportSettingsConfig(
                body.optBoolean("includeGatewaySnapshot", true),
                body.optBoolean("refreshBeforeExport", false),
                body.optString("defaultFormat", "json"),
                body.optString("exportFileBaseName", "analysis-export"),
                body.optBoolean("exportFilenameIncludeDate", true),
                body.optBoolean("exportFilenameIncludeTime", false),
                body.optString(
                    "performanceDatasourceName",
                    ""),
                body.optString("databaseType", "AUTO"),
                body.optString("throughputTimeUnit", "second"),
                body.optString("ioSizeUnit", "MB"),
                body.optString("ioTimeUnit", "hour"),
                body.optString("logLevel", "INFO"),
                body.optInt("numericPrecision", 2),
                body.optString("timestampDisplayFormat", "iso8601"),
                body.optString("timestampTimeZone", "gateway"),
                body.optString("timestampZoneId", "UTC"),
                body.optBoolean("includeUnitMetadata", true),
                body.optInt("databaseMaxRows", 100),
                body.optInt("resourceMaxRows", 100),
                body.optInt("scriptMaxRows", 100),
                body.optInt("sessionMaxRows", 100),
                body.optInt("systemMaxRows", 100),
                body.optInt("tagMaxRows", 100),
                body.optInt("userMaxRows", 100),
                body.optInt("securityMaxRows", 100),
                body.optInt("alarmMaxRows", 100),
                body.optInt("auditMaxRows", 100),
                body.optInt("projectMaxRows", 100),
                body.optInt("redundancyMaxRows", 100),
                body.optInt("networkMaxRows", 100),
                body.optInt("storeForwardMaxRows", 100),
                body.optInt("monitorTimeoutMs", 30000),
                body.optInt("snapshotRetentionCount", 10),
                body.optString("snapshotStorageMode", "disk"),
                body.optString("snapshotStoragePath", ""),
                parseKpiThresholds(body.optJSONObject("kpiThresholds")),
                parseStringList(body.optJSONArray("scriptIncludedTypes")),
                parseStringList(body.optJSONArray("tagIncludedProviders")),
                body.optString("tagScanMode", "incremental"),
                body.optString("tagConfigFetchMode", "all"),
                body.optInt("tagBrowseCacheMs", 120000),
                body.optInt("tagConfigTargetedLimit", 5000),
                parseStringList(body.optJSONArray("sessionIncludedScopes")),
                excludedMonitorFields,
                body.optBoolean("includeDatabaseMonitor", true),
                body.optBoolean("includeResourceMonitor", true),
                body.optBoolean("includeScriptMonitor", true),
                body.optBoolean("includeSessionMonitor", true),
                body.optBoolean("includeSystemMonitor", true),
                body.optBoolean("includeTagMonitor", true),
                body.optBoolean("includeUserMonitor", true),
                body.optBoolean("includeSecurityMonitor", true),
                body.optBoolean("includeAlarmMonitor", true),
                body.optBoolean("includeAuditMonitor", true),
                body.optBoolean("includeProjectMonitor", true),
                body.optBoolean("includeRedundancyMonitor", true),
                body.optBoolean("includeNetworkMonitor", true),
                body.optBoolean("includeStoreForwardMonitor", true));
            // Auto-export is off by default with a 300-second interval and destination type "none"
            // when the body omits these keys.
            AutoExportSettingsConfig nextAutoExport = new AutoExportSettingsConfig(
                body.optBoolean("autoExportEnabled", false),
                body.optInt("autoExportIntervalSeconds", 300),
                body.optString("autoExportFormat", "json"),
                body.optString("autoExportDestinationType", "none"),
                body.optString("autoExportDestinationUrl", ""));
            // Tag sync defaults to enabled with a 30-second interval when the body omits these
            // keys.
            TagSyncSettingsConfig nextTagSync = new TagSyncSettingsConfig(
                body.optBoolean("gwAnalyzerTagSyncEnabled", true),
                body.optInt("gwAnalyzerTagSyncIntervalSeconds", 30));
            // The updates run one after another and each get() blocks until that save finishes. If
            // one throws, the later groups are not written, groups already written stay saved, and
            // onSettingsSaved is not run.
            handler.updateResource(next).get();
            autoExportHandler.updateResource(nextAutoExport).get();
            tagSyncHandler.updateResource(nextTagSync).get();
            if (onSettingsSaved != null) {
                onSettingsSaved.run();
            }
            // The response echoes the configs just built from the request rather than re-reading
            // them from the handlers.
            return buildSettingsResponse(
                next,
                nextAutoExport,
                nextTagSync,
                getAvailableDatasources(),
                getAvailableTagProviders(),
                trialMode);
        }
        // Stored resources may be null; buildSettingsMap substitutes each type's DEFAULT so the
        // response always has every key.
        AnalysisExportSettingsConfig current = handler.getResource();
        AutoExportSettingsConfig currentAutoExport = autoExportHandler.getResource();
        TagSyncSettingsConfig currentTagSync = tagSyncHandler.getResource();
        return buildSettingsResponse(
            current,
            currentAutoExport,
            currentTagSync,
            getAvailableDatasources(),
            getAvailableTagProviders(),
            trialMode);
    }

    /**
     * The exceptions thrown by these three getters are not caught in handle, so they surface to
     * the route framework.
     */
    private AnalysisExportSettingsHandler getAnalysisExportHandler() {
        AnalysisExportSettingsHandler handler = analysisExportHandlerSupplier.get();
        if (handler == null) {
            throw new IllegalStateException("Gateway Analyzer settings handler is not initialized.");
        }
        return handler;
    }

    private AutoExportSettingsHandler getAutoExportHandler() {
        AutoExportSettingsHandler handler = autoExportHandlerSupplier.get();
        if (handler == null) {
            throw new IllegalStateException("Gateway Analyzer auto-export settings handler is not initialized.");
        }
        return handler;
    }

    private TagSyncSettingsHandler getTagSyncHandler() {
        TagSyncSettingsHandler handler = tagSyncHandlerSupplier.get();
        if (handler == null) {
            throw new IllegalStateException("Gateway Analyzer tag-sync settings handler is not initialized.");
        }
        return handler;
    }

    /**
     * Builds one flat map from the three configs plus option lists for the client. Every key
     * written from a config matches the key handle reads from a POST body, so the output can be
     * posted back. The available* entries are informational only and are never read back.
     */
    private Map<String, Object> buildSettingsMap(
        AnalysisExportSettingsConfig current,
        AutoExportSettingsConfig autoExport,
        TagSyncSettingsConfig tagSync,
        List<String> availableDatasources,
        List<String> availableTagProviders) {
        // A null config is replaced by its type's DEFAULT, so the accessor calls below never
        // dereference null.
        AnalysisExportSettingsConfig safeCurrent = current != null ? current : AnalysisExportSettingsTypeMeta.DEFAULT;
        AutoExportSettingsConfig safeAutoExport =
            autoExport != null ? autoExport : AutoExportSettingsTypeMeta.DEFAULT;
        TagSyncSettingsConfig safeTagSync = tagSync != null ? tagSync : TagSyncSettingsTypeMeta.DEFAULT;
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("includeGatewaySnapshot", safeCurrent.includeGatewaySnapshot());
        settings.put("refreshBeforeExport", safeCurrent.refreshBeforeExport());
        settings.put("defaultFormat", safeCurrent.defaultFormat());
        settings.put("exportFileBaseName", safeCurrent.exportFileBaseName());
        settings.put("exportFilenameIncludeDate", safeCurrent.exportFilenameIncludeDate());
        settings.put("exportFilenameIncludeTime", safeCurrent.exportFilenameIncludeTime());
        settings.put("performanceDatasourceName", safeCurrent.performanceDatasourceName());
        settings.put("databaseType", safeCurrent.databaseType());
        settings.put("throughputTimeUnit", safeCurrent.throughputTimeUnit());
        settings.put("ioSizeUnit", safeCurrent.ioSizeUnit());
        settings.put("ioTimeUnit", safeCurrent.ioTimeUnit());
        settings.put("logLevel", safeCurrent.logLevel());
        settings.put("numericPrecision", safeCurrent.numericPrecision());
        settings.put("timestampDisplayFormat", safeCurrent.timestampDisplayFormat());
        settings.put("timestampTimeZone", safeCurrent.timestampTimeZone());
        settings.put("timestampZoneId", safeCurrent.timestampZoneId());
        settings.put("includeUnitMetadata", safeCurrent.includeUnitMetadata());
        settings.put("databaseMaxRows", safeCurrent.databaseMaxRows());
        settings.put("resourceMaxRows", safeCurrent.resourceMaxRows());
        settings.put("scriptMaxRows", safeCurrent.scriptMaxRows());
        settings.put("sessionMaxRows", safeCurrent.sessionMaxRows());
        settings.put("systemMaxRows", safeCurrent.systemMaxRows());
        settings.put("tagMaxRows", safeCurrent.tagMaxRows());
        settings.put("userMaxRows", safeCurrent.userMaxRows());
        settings.put("securityMaxRows", safeCurrent.securityMaxRows());
        settings.put("alarmMaxRows", safeCurrent.alarmMaxRows());
        settings.put("auditMaxRows", safeCurrent.auditMaxRows());
        settings.put("projectMaxRows", safeCurrent.projectMaxRows());
        settings.put("redundancyMaxRows", safeCurrent.redundancyMaxRows());
        settings.put("networkMaxRows", safeCurrent.networkMaxRows());
        settings.put("storeForwardMaxRows", safeCurrent.storeForwardMaxRows());
        settings.put("monitorTimeoutMs", safeCurrent.monitorTimeoutMs());
        settings.put("snapshotRetentionCount", safeCurrent.snapshotRetentionCount());
        settings.put("snapshotStorageMode", safeCurrent.snapshotStorageMode());
        settings.put("snapshotStoragePath", safeCurrent.snapshotStoragePath());
        // Stored thresholds can be null independently of the config itself, so the baseline map is
        // substituted here as well.
        settings.put("kpiThresholds", safeCurrent.kpiThresholds() != null ? safeCurrent.kpiThresholds() : defaultKpiThresholds);
        settings.put("scriptIncludedTypes", safeCurrent.scriptIncludedTypes());
        settings.put("tagIncludedProviders", safeCurrent.tagIncludedProviders());
        settings.put("tagScanMode", safeCurrent.tagScanMode());
        settings.put("tagConfigFetchMode", safeCurrent.tagConfigFetchMode());
        settings.put("tagBrowseCacheMs", safeCurrent.tagBrowseCacheMs());
        settings.put("tagConfigTargetedLimit", safeCurrent.tagConfigTargetedLimit());
        settings.put("sessionIncludedScopes", safeCurrent.sessionIncludedScopes());
        settings.put("excludedMonitorFields", safeCurrent.excludedMonitorFields());
        settings.put("includeDatabaseMonitor", safeCurrent.includeDatabaseMonitor());
        settings.put("includeResourceMonitor", safeCurrent.includeResourceMonitor());
        settings.put("includeScriptMonitor", safeCurrent.includeScriptMonitor());
        settings.put("includeSessionMonitor", safeCurrent.includeSessionMonitor());
        settings.put("includeSystemMonitor", safeCurrent.includeSystemMonitor());
        settings.put("includeTagMonitor", safeCurrent.includeTagMonitor());
        settings.put("includeUserMonitor", safeCurrent.includeUserMonitor());
        settings.put("includeSecurityMonitor", safeCurrent.includeSecurityMonitor());
        settings.put("includeAlarmMonitor", safeCurrent.includeAlarmMonitor());
        settings.put("includeAuditMonitor", safeCurrent.includeAuditMonitor());
        settings.put("includeProjectMonitor", safeCurrent.includeProjectMonitor());
        settings.put("includeRedundancyMonitor", safeCurrent.includeRedundancyMonitor());
        settings.put("includeNetworkMonitor", safeCurrent.includeNetworkMonitor());
        settings.put("includeStoreForwardMonitor", safeCurrent.includeStoreForwardMonitor());
        settings.put("autoExportEnabled", safeAutoExport.autoExportEnabled());
        settings.put("autoExportIntervalSeconds", safeAutoExport.autoExportIntervalSeconds());
        settings.put("autoExportFormat", safeAutoExport.autoExportFormat());
        settings.put("autoExportDestinationType", safeAutoExport.autoExportDestinationType());
        settings.put("autoExportDestinationUrl", safeAutoExport.autoExportDestinationUrl());
        settings.put("gwAnalyzerTagSyncEnabled", safeTagSync.gwAnalyzerTagSyncEnabled());
        settings.put("gwAnalyzerTagSyncIntervalSeconds", safeTagSync.gwAnalyzerTagSyncIntervalSeconds());
        settings.put("availableDatasources", availableDatasources);
        settings.put("availableTagProviders", availableTagProviders);
        // These script types and session scopes are fixed lists, not read from the gateway. The
        // client can offer them as the choices for scriptIncludedTypes and sessionIncludedScopes.
        settings.put("availableScriptTypes", List.of("timer", "messageHandler", "schedule", "shutdown", "startup", "tagChange", "update"));
        settings.put("availableSessionScopes", List.of("ALL", "VISION", "PERSPECTIVE", "DESIGNER"));
        settings.put("availableKpiThresholds", defaultKpiThresholds);
        return settings;
    }

    /**
     * Adds trialMode and settingsLocked, which always carry the same value, on top of the shared
     * settings map before wrapping it as JSON.
     */
    private JSONObject buildSettingsResponse(
        AnalysisExportSettingsConfig current,
        AutoExportSettingsConfig autoExport,
        TagSyncSettingsConfig tagSync,
        List<String> availableDatasources,
        List<String> availableTagProviders,
        boolean trialMode) {
        Map<String, Object> settings = buildSettingsMap(
            current,
            autoExport,
            tagSync,
            availableDatasources,
            availableTagProviders);
        settings.put("trialMode", trialMode);
        settings.put("settingsLocked", trialMode);
        return new JSONObject(settings);
    }

    /**
     * Merges submitted thresholds over the baseline. Keys not in the baseline are kept as well,
     * and an entry whose value cannot become a finite double is skipped, so that key keeps its
     * baseline value. For example,
     * {"session.sessions.total":"750","resource.system.cpu.cpuUsage":"abc"} yields total 750.0 and
     * CPU 90.0, with the other four left at their defaults.
     */
    private static Map<String, Double> parseKpiThresholds(JSONObject submitted) {
        Map<String, Double> next = new LinkedHashMap<>(defaultKpiThresholds);
        // With no kpiThresholds object in the body, the result is exactly the baseline.
        if (submitted == null) {
            return next;
        }
        Iterator<String> keys = submitted.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = submitted.opt(key);
            double numeric;
            if (value instanceof Number number) {
                numeric = number.doubleValue();
            } else {
                // Strings and other non-number values go through their text form. An explicit JSON
                // null becomes the text "null", fails to parse and is skipped.
                try {
                    numeric = Double.parseDouble(String.valueOf(value));
                } catch (Exception ex) {
                    continue;
                }
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so this check keeps those out of
            // the saved thresholds.
            if (Double.isFinite(numeric)) {
                next.put(key, numeric);
            }
        }
        return next;
    }

    /**
     * Datasource names are only shown to the client. A null supplier, a null result or an
     * exception all yield an empty list, so a lookup failure never breaks the settings response.
     */
    private List<String> getAvailableDatasources() {
        try {
            List<String> datasources = datasourceNamesSupplier != null ? datasourceNamesSupplier.get() : List.of();
            return datasources != null ? datasources : List.of();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Same fallback as for datasources: any failure to list tag providers yields an empty list.
     */
    private List<String> getAvailableTagProviders() {
        try {
            List<String> providers = tagProviderNamesSupplier != null ? tagProviderNamesSupplier.get() : List.of();
            return providers != null ? providers : List.of();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Turns a JSON array into an immutable list of trimmed, non-blank, distinct strings in
     * first-seen order. A missing array gives an empty list. For example, ["a"," a ","","b","a"]
     * becomes ["a","b"].
     */
    private static List<String> parseStringList(JSONArray array) {
        if (array == null) {
            return List.of();
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Null or missing entries take the empty default and non-string entries use their text
            // form, so after trimming only real text survives the blank check.
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        // The LinkedHashSet removes duplicates while keeping first-seen order, and List.copyOf
        // returns an unmodifiable snapshot for the config record.
        return List.copyOf(values);
    }
}
