/*
 * Serves a download of the gateway analysis, either as a JSON file or as a ZIP of CSV files, once
 * RequestAuth accepts the request. Each request loads the export settings, falling back to
 * AnalysisExportSettingsTypeMeta.DEFAULT, and lets the query parameters refresh, include,
 * includeGatewaySnapshot and format override them. It optionally refreshes the collector and then
 * takes one snapshot. In trial mode the raw analysis is wrapped under an "analysis" key and passed
 * through TrialModeRedactor before it is serialized; otherwise the package service's exportJson or
 * exportCsvZip builds the body. Collaborators come from suppliers read on every request, so a
 * service that is not yet available fails only that request.
 */
package com.zentevo.gateway.export;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import com.zentevo.gateway.AnalysisPackageService;
import com.zentevo.gateway.AnalyzerCollector;
import com.zentevo.gateway.ExportFileNamer;
import com.zentevo.gateway.JsonUtils;
import com.zentevo.gateway.RequestAuth;
import com.zentevo.gateway.TrialModeDetector;
import com.zentevo.gateway.TrialModeRedactor;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisExportDownloadRoute implements RouteHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(AnalysisExportDownloadRoute.class);

    /**
     * Suppliers are resolved per request, not at construction, so the route can exist before the
     * collector, service and settings handler do; contextSupplier is the only supplier checked for
     * being null itself.
     */
    private final Supplier<AnalyzerCollector> collectorSupplier;
    private final Supplier<AnalysisPackageService> analysisServiceSupplier;
    private final Supplier<AnalysisExportSettingsHandler> settingsHandlerSupplier;
    private final Supplier<GatewayContext> contextSupplier;

    public AnalysisExportDownloadRoute(
            Supplier<AnalyzerCollector> collectorSupplier,
            Supplier<AnalysisPackageService> analysisServiceSupplier,
            Supplier<AnalysisExportSettingsHandler> settingsHandlerSupplier,
            Supplier<GatewayContext> contextSupplier)
    {
        this.collectorSupplier = collectorSupplier;
        this.analysisServiceSupplier = analysisServiceSupplier;
        this.settingsHandlerSupplier = settingsHandlerSupplier;
        this.contextSupplier = contextSupplier;
    }

    @Override
    public Object handle(RequestContext ctx, HttpServletResponse res) throws Exception
    {
        // On a failed check the handler returns null without writing anything here, leaving
        // whatever response RequestAuth.authorize produced.
        if (!RequestAuth.authorize(ctx, res))
        {
            return null;
        }

        try
        {
            AnalyzerCollector collector = getCollector();
            AnalysisPackageService analysisService = getAnalysisService();
            // Settings are read first because every query default below comes from them; a null
            // resource falls back to DEFAULT.
            AnalysisExportSettingsConfig settings = getSettingsHandler().getResource();

            if (settings == null)
            {
                settings = AnalysisExportSettingsTypeMeta.DEFAULT;
            }

            // The refresh parameter overrides refreshBeforeExport, and a blank value counts as
            // absent. Boolean.parseBoolean accepts only "true" in any letter case, so refresh=yes
            // or refresh=1 turns refreshing off even when the setting is on.
            boolean refresh = Boolean.parseBoolean(defaultIfBlank(ctx.getParameter("refresh"), String.valueOf(settings.refreshBeforeExport())));
            if (refresh)
            {
                // The refresh runs before getSnapshot so that the exported snapshot includes its
                // results.
                collector.refresh();
            }

            Set<String> includedMonitors = resolveMonitorSelection(ctx.getParameter("include"), settings, analysisService);
            boolean includeGatewaySnapshot = Boolean.parseBoolean(defaultIfBlank(ctx.getParameter("includeGatewaySnapshot"), String.valueOf(settings.includeGatewaySnapshot())));

            // Any format other than "csv" after lowercasing, for example "xml" or "CSVX", falls
            // through to JSON instead of raising an error.
            String format = defaultIfBlank(ctx.getParameter("format"), settings.defaultFormat()).toLowerCase();
            GatewayAnalyzerSnapshot snapshot = collector.getSnapshot();
            // gc may be null here; it is passed on unchanged to TrialModeDetector and
            // ExportFileNamer.
            GatewayContext gc = contextSupplier != null ? contextSupplier.get() : null;

            if (TrialModeDetector.isTrialMode(gc))
            {
                // Trial mode builds the raw analysis map, with null for the last two arguments,
                // instead of a finished export string, so that TrialModeRedactor can work on it
                // before serialization.
                Map<String, Object> analysis = analysisService.buildAnalysis(snapshot, includedMonitors, includeGatewaySnapshot, null, null);
                // The analysis is wrapped in a mutable LinkedHashMap under "analysis"; the CSV
                // branch reads that same key back from the redactor's result.
                Map<String, Object> wrapped = TrialModeRedactor.applyTrialMode(new LinkedHashMap<>(Map.of("analysis", analysis)), analysisService);
                res.setCharacterEncoding(StandardCharsets.UTF_8.name());
                if ("csv".equals(format))
                {
                    // If the redacted "analysis" value is missing or not a map, toStringKeyedMap
                    // hands buildCsvZip an empty map.
                    byte[] csvZip = analysisService.buildCsvZip(toStringKeyedMap(wrapped.get("analysis")));
                    res.setContentType("application/zip");
                    // The namer is asked for a .csv name and a trailing .csv is swapped for .zip,
                    // so report.csv becomes report.zip; a name without that ending is left as it
                    // is.
                    res.setHeader("Content-Disposition", "attachment; filename=\"" + ExportFileNamer.buildFileName("csv", snapshot, gc, settings).replaceAll("\\.csv$", ".zip") + "\"");
                    res.getOutputStream().write(csvZip);
                }
                else
                {
                    String json = JsonUtils.toJsonString(wrapped);
                    res.setContentType("application/json");
                    res.setHeader("Content-Disposition", "attachment; filename=\"" + ExportFileNamer.buildFileName("json", snapshot, gc, settings) + "\"");
                    res.getWriter().write(json);
                }
                // Returning here skips both log lines below, so trial exports are never logged by
                // this route.
                return null;
            }

            LOG.info(
                "GatewayAnalyzer export route request: format={}, refresh={}, includeGatewaySnapshot={}, includedMonitors={}",
                format,
                refresh,
                includeGatewaySnapshot,
                includedMonitors);

            if ("csv".equals(format))
            {
                // Outside trial mode the service builds the whole archive from the snapshot and
                // the monitor selection.
                byte[] csv = analysisService.exportCsvZip(snapshot, includedMonitors, includeGatewaySnapshot);
                res.setCharacterEncoding(StandardCharsets.UTF_8.name());
                res.setContentType("application/zip");
                res.setHeader("Content-Disposition", "attachment; filename=\""
                        + ExportFileNamer.buildFileName("csv", snapshot, gc, settings).replaceAll("\\.csv$", ".zip") + "\"");
                res.getOutputStream().write(csv);
                LOG.info("GatewayAnalyzer export route response complete: format=csv-zip, bytes={}", csv.length);
                return null;
            }

            String json = analysisService.exportJson(snapshot, includedMonitors, includeGatewaySnapshot);
            // The encoding is set before getWriter, because the servlet API ignores
            // setCharacterEncoding once the writer has been obtained.
            res.setCharacterEncoding(StandardCharsets.UTF_8.name());
            res.setContentType("application/json");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + ExportFileNamer.buildFileName("json", snapshot, gc, settings) + "\"");
            res.getWriter().write(json);
            LOG.info("GatewayAnalyzer export route response complete: format=json, bytes={}", json.length());
            return null;
        }
        catch (Exception exception)
        {
            // Every failure, including the IllegalStateException from the supplier getters, is
            // logged with its stack trace and then rethrown unchanged.
            LOG.error("GatewayAnalyzer export route failed.", exception);
            throw exception;
        }
    }

    /**
     * Each call re-reads the supplier and turns a null into an IllegalStateException; the two
     * getters below follow the same pattern.
     */
    private AnalyzerCollector getCollector()
    {
        AnalyzerCollector collector = this.collectorSupplier.get();
        if (collector == null)
        {
            throw new IllegalStateException("Gateway Analyzer collector is not initialized.");
        }
        return collector;
    }

    private AnalysisPackageService getAnalysisService()
    {
        AnalysisPackageService analysisService = this.analysisServiceSupplier.get();
        if (analysisService == null)
        {
            throw new IllegalStateException("Gateway Analyzer analysis package service is not initialized.");
        }
        return analysisService;
    }

    private AnalysisExportSettingsHandler getSettingsHandler()
    {
        AnalysisExportSettingsHandler settingsHandler = this.settingsHandlerSupplier.get();
        if (settingsHandler == null)
        {
            throw new IllegalStateException("Gateway Analyzer settings handler is not initialized.");
        }
        return settingsHandler;
    }

    /**
     * Returns the monitor keys to export, in insertion order. Query values are trimmed, blanks and
     * keys outside getMonitorNames() are dropped, and duplicates collapse to their first position.
     */
    private Set<String> resolveMonitorSelection(String includeQueryValue, AnalysisExportSettingsConfig settings, AnalysisPackageService analysisService)
    {
        // A non-blank include parameter replaces the settings completely. If no token matches a
        // known monitor, as with include=foo, the result is an empty set rather than the defaults.
        if (includeQueryValue != null && !includeQueryValue.isBlank())
        {
            Set<String> selected = new LinkedHashSet<String>();
            for (String value : includeQueryValue.split(","))
            {
                String trimmed = value.trim();
                if (!trimmed.isEmpty() && analysisService.getMonitorNames().contains(trimmed))
                {
                    selected.add(trimmed);
                }
            }
            return selected;
        }

        // Without the parameter, each enabled flag adds its key in this fixed order, which becomes
        // the set's iteration order. These fourteen keys are the same ones MonitorCatalogRoute
        // lists.
        Set<String> selected = new LinkedHashSet<String>();
        if (settings.includeDatabaseMonitor())
        {
            selected.add("databaseMonitor");
        }
        if (settings.includeResourceMonitor())
        {
            selected.add("resourceMonitor");
        }
        if (settings.includeScriptMonitor())
        {
            selected.add("scriptMonitor");
        }
        if (settings.includeSessionMonitor())
        {
            selected.add("sessionMonitor");
        }
        if (settings.includeSystemMonitor())
        {
            selected.add("systemMonitor");
        }
        if (settings.includeTagMonitor())
        {
            selected.add("tagMonitor");
        }
        if (settings.includeUserMonitor())
        {
            selected.add("userMonitor");
        }
        if (settings.includeSecurityMonitor())
        {
            selected.add("securityMonitor");
        }
        if (settings.includeAlarmMonitor())
        {
            selected.add("alarmMonitor");
        }
        if (settings.includeAuditMonitor())
        {
            selected.add("auditMonitor");
        }
        if (settings.includeProjectMonitor())
        {
            selected.add("projectMonitor");
        }
        if (settings.includeRedundancyMonitor())
        {
            selected.add("redundancyMonitor");
        }
        if (settings.includeNetworkMonitor())
        {
            selected.add("networkMonitor");
        }
        if (settings.includeStoreForwardMonitor())
        {
            selected.add("storeForwardMonitor");
        }
        return selected;
    }

    private String defaultIfBlank(String value, String fallback)
    {
        // Whitespace-only values count as blank, so ?format=%20 falls back to the setting.
        return value == null || value.isBlank() ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toStringKeyedMap(Object value)
    {
        // Keys go through String.valueOf, so a null key becomes "null" and keys with the same text
        // keep the later value; any non-map input, including null, yields an empty immutable map.
        if (value instanceof Map<?, ?>)
        {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return result;
        }
        return Map.of();
    }
}
