/*
 * Gathers the gateway script diagnostics of every project into one result map, keeping only the
 * diagnostic types whose normalized enum name appears in the settings. collect() reaches the
 * project manager by reflection. It looks up the diagnostic-type enum and the diagnostics method
 * once, asks each project for each allowed type, and turns every diagnostic into an ordered item
 * map. The items and the longest single duration are then wrapped under "gwScripts" with a meta
 * block. A reflective failure ends the scan, but the items already gathered are still returned.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The gateway event scripts of every project, read from the project manager's script
 * diagnostics for the types that scriptIncludedTypes names.
 */
public class ScriptMonitor extends BaseMonitor {
    /**
     * Never null after construction, so collect reads it without a check.
     */
    private final AnalysisExportSettingsConfig settings;

    public ScriptMonitor(GatewayContext context, AnalysisExportSettingsConfig settings) {
        super(context);
        this.settings = settings != null ? settings : AnalysisExportSettingsTypeMeta.DEFAULT;
    }

    @Override
    public String getName() {
        return "scriptMonitor";
    }

    @Override
    public Object collect() {
        // A null included-types list leaves this set empty, so no diagnostic type passes the
        // filter and the result reports totalScripts 0.
        Set<String> includedTypes = new HashSet<>();
        if (settings.scriptIncludedTypes() != null) {
            for (String type : settings.scriptIncludedTypes()) {
                includedTypes.add(normalizeType(type));
            }
        }

        List<Map<String, Object>> items = new ArrayList<>();
        // Holds the longest single duration, not a sum: durations 40, 250 and 90 leave 250. It
        // stays 0 when nothing is read.
        long longestMs = 0L;
        try {
            ProjectManager projectManager = context.getProjectManager();
            // Read by name as SecurityMonitor does; if the type or a method is missing, the scan
            // ends with the items read so far.
            Class<?> diagnosticTypeClass = Class.forName("com.inductiveautomation.ignition.common.script.ProjectScriptDiagnostic$DiagnosticType");
            // Looked up once and reused for every project and type pair.
            Method getDiagnostics = projectManager.getClass().getMethod("getProjectScriptDiagnostics", String.class, diagnosticTypeClass);
            @SuppressWarnings("unchecked")
            List<String> projectNames = (List<String>) projectManager.getClass().getMethod("getNames").invoke(projectManager);

            for (String projectName : projectNames) {
                for (Object diagnosticType : diagnosticTypeClass.getEnumConstants()) {
                    // "TAG_CHANGE" matches "tagChange": case and underscores are ignored.
                    if (!includedTypes.contains(normalizeType(String.valueOf(diagnosticType)))) {
                        continue;
                    }
                    // Items already added from this type's list before a failure are kept.
                    try {
                        @SuppressWarnings("unchecked")
                        List<Object> diagnostics = (List<Object>) getDiagnostics.invoke(projectManager, projectName, diagnosticType);
                        for (Object diagnostic : diagnostics) {
                            // A missing getter gives 0; toLong turns a Number or integer text into
                            // the value.
                            long durationMs = toLong(invokeGetter(diagnostic, "getDurationMs").orElse(0L));
                            Map<String, Object> item = new LinkedHashMap<>();
                            item.put("project", projectName);
                            item.put("type", String.valueOf(diagnosticType));
                            item.put("name", invokeGetter(diagnostic, "getName").map(String::valueOf).orElse("unknown"));
                            item.put("durationMs", durationMs);
                            items.add(item);
                            longestMs = Math.max(longestMs, durationMs);
                        }
                    } catch (Exception ignored) {
                        // Try the next diagnostic type.
                    }
                }
            }
        } catch (Exception ex) {
            // The items gathered before the failure are still reported below.
            logger.debug("Unable to read project script diagnostics.", ex);
        }

        // meta.durationMs carries longestMs, so it shows the slowest script, while totalScripts
        // counts the items across all projects.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("totalScripts", items.size());
        meta.put("durationMs", longestMs);
        Map<String, Object> gwScripts = new LinkedHashMap<>();
        gwScripts.put("meta", meta);
        gwScripts.put("items", items);
        return Map.of("gwScripts", gwScripts);
    }

    /**
     * A null type becomes empty text rather than throwing, and "Timer" and "TIMER" both become
     * "timer".
     */
    private static String normalizeType(String type) {
        return type == null ? "" : type.replace("_", "").toLowerCase();
    }

    /**
     * A Number or numeric text; anything else is 0.
     */
    private static long toLong(Object value) {
        // A Double of 12.9 gives 12, but the text "12.9" gives 0 because Long.parseLong accepts
        // integers only. Null becomes the text "null" and so also gives 0.
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
