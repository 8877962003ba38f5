/*
 * Answers with a catalog of the exportable monitors along with example request shapes. Each of the
 * fourteen monitor entries pairs the key that the download route's include parameter accepts with
 * a label, the name of the matching settings field and that field's current value, reported as
 * defaultIncluded. The example sections are fixed and do not vary with the settings. Settings are
 * loaded on each request and fall back to AnalysisExportSettingsTypeMeta.DEFAULT.
 */
package com.zentevo.gateway.export;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteHandler;
import com.zentevo.gateway.RequestAuth;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MonitorCatalogRoute implements RouteHandler
{
    private final Supplier<AnalysisExportSettingsHandler> settingsHandlerSupplier;

    public MonitorCatalogRoute(Supplier<AnalysisExportSettingsHandler> settingsHandlerSupplier)
    {
        this.settingsHandlerSupplier = settingsHandlerSupplier;
    }

    @Override
    public Object handle(RequestContext ctx, HttpServletResponse res)
    {
        if (!RequestAuth.authorize(ctx, res))
        {
            // Unlike the download route, a failed check returns a body carrying ok=false and the
            // error text.
            return Map.of("ok", false, "error", "Unauthorized");
        }

        // defaultIncluded is read from the saved settings, so the catalog changes whenever the
        // saved include flags change.
        AnalysisExportSettingsConfig settings = loadSettings();
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The order of this list does not depend on the fixed default order used in
        // AnalysisExportDownloadRoute.resolveMonitorSelection.
        body.put("monitorDictionary", List.of(
                monitorEntry("databaseMonitor", "Database", "includeDatabaseMonitor", settings.includeDatabaseMonitor()),
                monitorEntry("alarmMonitor", "Alarm", "includeAlarmMonitor", settings.includeAlarmMonitor()),
                monitorEntry("auditMonitor", "Audit", "includeAuditMonitor", settings.includeAuditMonitor()),
                monitorEntry("projectMonitor", "Project", "includeProjectMonitor", settings.includeProjectMonitor()),
                monitorEntry("redundancyMonitor", "Redundancy", "includeRedundancyMonitor", settings.includeRedundancyMonitor()),
                monitorEntry("networkMonitor", "Network", "includeNetworkMonitor", settings.includeNetworkMonitor()),
                monitorEntry("resourceMonitor", "Resource", "includeResourceMonitor", settings.includeResourceMonitor()),
                monitorEntry("scriptMonitor", "Script", "includeScriptMonitor", settings.includeScriptMonitor()),
                monitorEntry("sessionMonitor", "Session", "includeSessionMonitor", settings.includeSessionMonitor()),
                monitorEntry("storeForwardMonitor", "StoreAndForward", "includeStoreForwardMonitor", settings.includeStoreForwardMonitor()),
                monitorEntry("systemMonitor", "System", "includeSystemMonitor", settings.includeSystemMonitor()),
                monitorEntry("tagMonitor", "Tag", "includeTagMonitor", settings.includeTagMonitor()),
                monitorEntry("userMonitor", "User", "includeUserMonitor", settings.includeUserMonitor()),
                monitorEntry("securityMonitor", "Security", "includeSecurityMonitor", settings.includeSecurityMonitor())));

        // Map.of and Map.ofEntries have no defined iteration order, so these example keys may come
        // out in any order, unlike the LinkedHashMap sections. The monitors example marks all
        // fourteen monitors true whatever the settings are.
        body.put("requestBodyExample", Map.of(
                "refresh", false,
                "includeGatewaySnapshot", true,
                "previousJson", "{...previous exported JSON payload...}",
                "customRulesJson", "{...custom rules JSON...}",
                "monitors", Map.ofEntries(
                        Map.entry("databaseMonitor", true),
                        Map.entry("alarmMonitor", true),
                        Map.entry("auditMonitor", true),
                        Map.entry("projectMonitor", true),
                        Map.entry("redundancyMonitor", true),
                        Map.entry("networkMonitor", true),
                        Map.entry("resourceMonitor", true),
                        Map.entry("scriptMonitor", true),
                        Map.entry("sessionMonitor", true),
                        Map.entry("storeForwardMonitor", true),
                        Map.entry("systemMonitor", true),
                        Map.entry("tagMonitor", true),
                        Map.entry("userMonitor", true),
                        Map.entry("securityMonitor", true))));

        // Two more ways of naming monitors are shown: a list under includedMonitors, and the
        // comma-separated include query value, which the download route trims and filters against
        // the known monitor names.
        body.put("alternateIncludeListExample", Map.of(
                "includedMonitors", List.of("databaseMonitor", "resourceMonitor", "scriptMonitor")));

        body.put("queryIncludeExample", "databaseMonitor,resourceMonitor,scriptMonitor");
        return body;
    }

    /**
     * A missing handler and a missing resource both yield DEFAULT, so this route keeps answering
     * in cases where the download route's getSettingsHandler would throw.
     */
    private AnalysisExportSettingsConfig loadSettings()
    {
        AnalysisExportSettingsHandler handler = settingsHandlerSupplier.get();
        AnalysisExportSettingsConfig settings = handler != null ? handler.getResource() : null;
        return settings != null ? settings : AnalysisExportSettingsTypeMeta.DEFAULT;
    }

    /**
     * A LinkedHashMap keeps each entry's fields in the order key, label, settingsField,
     * defaultIncluded.
     */
    private Map<String, Object> monitorEntry(String key, String label, String settingsField, boolean defaultIncluded)
    {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("key", key);
        entry.put("label", label);
        entry.put("settingsField", settingsField);
        entry.put("defaultIncluded", defaultIncluded);
        return entry;
    }
}
