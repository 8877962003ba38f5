/*
 * Serves a data route that returns a Gateway analyzer export as an ordered map. It authorizes the
 * request, resolves the collector, analysis service and export settings through suppliers, then
 * reads options from a JSON body on POST or from query parameters otherwise. It optionally
 * refreshes the collector and picks the monitor set, with any previous payload and custom rules.
 * It then takes the snapshot and has the analysis service build the analysis. In trial mode the
 * redactor's result is returned instead of the map.
 */
package com.zentevo.gateway.export;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import com.zentevo.gateway.AnalysisPackageService;
import com.zentevo.gateway.AnalyzerCollector;
import com.zentevo.gateway.RequestAuth;
import com.zentevo.gateway.TrialModeDetector;
import com.zentevo.gateway.TrialModeRedactor;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data route endpoint for programmatic Gateway analyzer payload export.
 */
public class AnalysisExportRoute implements RouteHandler {

    /**
     * Limit on the raw body in characters; a longer body makes parseBody throw IOException, which
     * handle answers with HTTP 413.
     */
    private static final int MAX_REQUEST_BODY_LENGTH = 2_000_000;
    /**
     * A previousJson string longer than this is silently ignored (treated as absent), not
     * rejected; previousPayload or previousAnalysis sent as JSON objects fall only under the body
     * limit.
     */
    private static final int MAX_PREVIOUS_PAYLOAD_LENGTH = 1_500_000;
    /**
     * Same silent-ignore limit, applied to the customRulesJson string form only.
     */
    private static final int MAX_CUSTOM_RULES_LENGTH = 500_000;

    /**
     * Suppliers are read on every request, so services that become available after construction
     * are picked up; a null collector or analysis service fails the request with
     * IllegalStateException.
     */
    private final Supplier<AnalyzerCollector> collectorSupplier;
    private final Supplier<AnalysisPackageService> analysisSupplier;
    private final Supplier<AnalysisExportSettingsHandler> exportSettingsSupplier;
    private final Supplier<GatewayContext> contextSupplier;

    public AnalysisExportRoute(Supplier<AnalyzerCollector> collectorSupplier,
                               Supplier<AnalysisPackageService> analysisSupplier,
                               Supplier<AnalysisExportSettingsHandler> exportSettingsSupplier,
                               Supplier<GatewayContext> contextSupplier) {
        this.collectorSupplier = collectorSupplier;
        this.analysisSupplier = analysisSupplier;
        this.exportSettingsSupplier = exportSettingsSupplier;
        this.contextSupplier = contextSupplier;
    }

    @Override
    public Object handle(RequestContext context, HttpServletResponse response) throws Exception {
        // On failed authorization an error map is returned before any service, setting or body is
        // read.
        if (!RequestAuth.authorize(context, response)) {
            return Map.of("ok", false, "error", "Unauthorized");
        }

        // Services are resolved before the body is parsed, so an uninitialized service fails the
        // request even when the body is bad.
        AnalyzerCollector collector = getCollector();
        AnalysisPackageService analysisService = getAnalysisService();
        AnalysisExportSettingsConfig exportSettings = getExportSettings();
        JSONObject body = null;
        try {
            body = parseBody(context);
        } catch (IOException ioException) {
            // Only the size check throws IOException here; malformed JSON raises JSONException,
            // which is not caught and propagates out of handle.
            response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, ioException.getMessage());
            return Map.of("ok", false, "error", ioException.getMessage());
        }

        // Body values win on POST and query parameters otherwise, with the stored setting as
        // fallback. Example: setting true with ?refresh=yes gives parseBoolean("yes") = false,
        // while a blank parameter falls back to "true".
        boolean refresh = body != null
                ? body.optBoolean("refresh", exportSettings.refreshBeforeExport())
                : Boolean.parseBoolean(firstNonBlank(context.getParameter("refresh"), String.valueOf(exportSettings.refreshBeforeExport())));
        // Refresh runs before getSnapshot so the exported snapshot reflects it.
        if (refresh) {
            collector.refresh();
        }
        boolean includeGatewaySnapshot = body != null
                ? body.optBoolean("includeGatewaySnapshot", exportSettings.includeGatewaySnapshot())
                : Boolean.parseBoolean(firstNonBlank(context.getParameter("includeGatewaySnapshot"), String.valueOf(exportSettings.includeGatewaySnapshot())));
        Set<String> includes = body != null
                ? selectMonitors(body, exportSettings, analysisService.getMonitorNames())
                : parseIncludeList(context.getParameter("include"), exportSettings, analysisService.getMonitorNames());

        GatewayAnalyzerSnapshot snapshot = collector.getSnapshot();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("generatedAt", Instant.now().toString());
        out.put("refreshApplied", refresh);
        out.put("includeGatewaySnapshot", includeGatewaySnapshot);
        out.put("includedMonitors", new java.util.ArrayList<String>(includes));
        // Both are null for non-POST requests because body is null then.
        Map<String, Object> previousPayload = extractPreviousPayload(body);
        Map<String, Object> customRules = extractCustomRules(body);
        out.put("analysis", analysisService.buildAnalysis(snapshot, includes, includeGatewaySnapshot, previousPayload, customRules));
        // A null contextSupplier passes null to the trial check.
        if (TrialModeDetector.isTrialMode(contextSupplier != null ? contextSupplier.get() : null)) {
            return TrialModeRedactor.applyTrialMode(out, analysisService);
        }
        return out;
    }

    private AnalyzerCollector getCollector() {
        AnalyzerCollector collector = collectorSupplier.get();
        if (collector == null) {
            throw new IllegalStateException("Gateway Analyzer collector is not initialized.");
        }
        return collector;
    }

    private AnalysisPackageService getAnalysisService() {
        AnalysisPackageService analysisService = analysisSupplier.get();
        if (analysisService == null) {
            throw new IllegalStateException("Gateway Analyzer analysis package service is not initialized.");
        }
        return analysisService;
    }

    /**
     * Falls back to the DEFAULT settings when the handler or its resource is missing, so callers
     * never receive null.
     */
    private AnalysisExportSettingsConfig getExportSettings() {
        AnalysisExportSettingsHandler handler = exportSettingsSupplier.get();
        AnalysisExportSettingsConfig config = handler != null ? handler.getResource() : null;
        return config != null ? config : AnalysisExportSettingsTypeMeta.DEFAULT;
    }

    /**
     * Non-POST returns null, switching handle to query-parameter mode; a blank POST body returns
     * an empty object, so body mode applies with every option at its stored default.
     */
    private JSONObject parseBody(RequestContext context) throws IOException, JSONException {
        if (!"POST".equalsIgnoreCase(context.getMethod().name())) {
            return null;
        }
        String raw = context.readBody();
        if (raw == null || raw.isBlank()) {
            return new JSONObject();
        }
        if (raw.length() > MAX_REQUEST_BODY_LENGTH) {
            throw new IOException("Request body is too large.");
        }
        return new JSONObject(raw);
    }

    /**
     * Precedence: an includedMonitors array, then a monitors flag object, then an include string,
     * then the settings defaults. A present but empty array yields an empty set, not the defaults.
     * Example: {"monitors":{"tagMonitor":true,"userMonitor":false}} yields {tagMonitor} if
     * tagMonitor is available.
     */
    private Set<String> selectMonitors(JSONObject body, AnalysisExportSettingsConfig exportSettings, Collection<String> availableMonitors) {
        JSONArray includedMonitors = body.optJSONArray("includedMonitors");
        if (includedMonitors != null) {
            Set<String> out = new LinkedHashSet<String>();
            for (int i = 0; i < includedMonitors.length(); i++) {
                String monitorName = includedMonitors.optString(i, "").trim();
                if (!monitorName.isEmpty() && availableMonitors.contains(monitorName)) {
                    out.add(monitorName);
                }
            }
            return out;
        }
        JSONObject monitorFlags = body.optJSONObject("monitors");
        if (monitorFlags != null) {
            Set<String> out = new LinkedHashSet<String>();
            // Iterating the available names means unknown keys in the flag object are ignored and
            // the result follows the service's ordering.
            for (String monitorName : availableMonitors) {
                if (monitorFlags.optBoolean(monitorName, false)) {
                    out.add(monitorName);
                }
            }
            return out;
        }
        String include = body.optString("include", "");
        if (!include.isBlank()) {
            return parseIncludeList(include, exportSettings, availableMonitors);
        }
        return defaultMonitors(exportSettings);
    }

    /**
     * Example: " tagMonitor, ,bogus,tagMonitor" with tagMonitor available yields {tagMonitor}; a
     * blank value gives the defaults, but a non-blank list naming no available monitor gives an
     * empty set.
     */
    private Set<String> parseIncludeList(String includeParam, AnalysisExportSettingsConfig exportSettings, Collection<String> availableMonitors) {
        if (includeParam == null || includeParam.isBlank()) {
            return defaultMonitors(exportSettings);
        }
        Set<String> out = new LinkedHashSet<String>();
        for (String raw : includeParam.split(",")) {
            String monitorName = raw.trim();
            if (!monitorName.isEmpty() && availableMonitors.contains(monitorName)) {
                out.add(monitorName);
            }
        }
        return out;
    }

    /**
     * Unlike the explicit lists, these names are not checked against the service's available
     * monitors; insertion order here fixes the output order.
     */
    private Set<String> defaultMonitors(AnalysisExportSettingsConfig exportSettings) {
        Set<String> out = new LinkedHashSet<String>();
        if (exportSettings.includeDatabaseMonitor()) {
            out.add("databaseMonitor");
        }
        if (exportSettings.includeResourceMonitor()) {
            out.add("resourceMonitor");
        }
        if (exportSettings.includeScriptMonitor()) {
            out.add("scriptMonitor");
        }
        if (exportSettings.includeSessionMonitor()) {
            out.add("sessionMonitor");
        }
        if (exportSettings.includeSystemMonitor()) {
            out.add("systemMonitor");
        }
        if (exportSettings.includeTagMonitor()) {
            out.add("tagMonitor");
        }
        if (exportSettings.includeUserMonitor()) {
            out.add("userMonitor");
        }
        if (exportSettings.includeSecurityMonitor()) {
            out.add("securityMonitor");
        }
        if (exportSettings.includeAlarmMonitor()) {
            out.add("alarmMonitor");
        }
        if (exportSettings.includeAuditMonitor()) {
            out.add("auditMonitor");
        }
        if (exportSettings.includeProjectMonitor()) {
            out.add("projectMonitor");
        }
        if (exportSettings.includeRedundancyMonitor()) {
            out.add("redundancyMonitor");
        }
        if (exportSettings.includeNetworkMonitor()) {
            out.add("networkMonitor");
        }
        if (exportSettings.includeStoreForwardMonitor()) {
            out.add("storeForwardMonitor");
        }
        return out;
    }

    /**
     * Blank counts as missing, so "?refresh=" falls back to the stored setting.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second;
    }

    /**
     * Precedence: previousPayload object, then previousAnalysis object, then previousJson string.
     * A key holding a non-object value falls through to the next; an over-long or unparsable
     * string yields null without an error.
     */
    private static Map<String, Object> extractPreviousPayload(JSONObject body) {
        if (body == null) {
            return null;
        }
        Object previousPayload = body.opt("previousPayload");
        if (previousPayload instanceof JSONObject payloadObject) {
            return jsonToMap(payloadObject);
        }
        Object previousAnalysis = body.opt("previousAnalysis");
        if (previousAnalysis instanceof JSONObject analysisObject) {
            return jsonToMap(analysisObject);
        }
        String previousJson = body.optString("previousJson", "").trim();
        if (!previousJson.isEmpty()) {
            if (previousJson.length() > MAX_PREVIOUS_PAYLOAD_LENGTH) {
                return null;
            }
            try {
                return jsonToMap(new JSONObject(previousJson));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * An object under customRules wins over the customRulesJson string; over-long or unparsable
     * strings yield null silently.
     */
    private static Map<String, Object> extractCustomRules(JSONObject body) {
        if (body == null) {
            return null;
        }
        Object customRules = body.opt("customRules");
        if (customRules instanceof JSONObject customRulesObject) {
            return jsonToMap(customRulesObject);
        }
        String customRulesJson = body.optString("customRulesJson", "").trim();
        if (!customRulesJson.isEmpty()) {
            if (customRulesJson.length() > MAX_CUSTOM_RULES_LENGTH) {
                return null;
            }
            try {
                return jsonToMap(new JSONObject(customRulesJson));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts recursively into LinkedHashMap and ArrayList so the analysis service receives plain
     * Java collections; key order follows the object's key iteration.
     */
    private static Map<String, Object> jsonToMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (object == null) {
            return map;
        }
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonToValue(object.opt(key)));
        }
        return map;
    }

    /**
     * Scalars, including org.json's JSONObject.NULL sentinel for JSON null, are returned
     * unchanged.
     */
    private static Object jsonToValue(Object value) {
        if (value instanceof JSONObject objectValue) {
            return jsonToMap(objectValue);
        }
        if (value instanceof JSONArray arrayValue) {
            java.util.List<Object> out = new java.util.ArrayList<Object>();
            for (int i = 0; i < arrayValue.length(); i++) {
                out.add(jsonToValue(arrayValue.opt(i)));
            }
            return out;
        }
        return value;
    }
}
