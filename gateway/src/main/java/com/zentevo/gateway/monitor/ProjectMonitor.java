/*
 * Lists the projects the gateway project manager reports by name, with enabled state, parent,
 * timestamps and startup-resource count, and sums these into a summary. Both the name list and
 * each project are reached reflectively, and a project that cannot be fetched still gets a row of
 * defaults. A failure reading the names leaves no rows but still reports available=true with an
 * error.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectMonitor extends BaseMonitor {
    public ProjectMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "projectMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        ProjectManager projectManager = context.getProjectManager();
        if (projectManager == null) {
            snapshot.put("available", false);
            snapshot.put("error", "Project manager is not available.");
            return snapshot;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        int enabled = 0;
        int inherited = 0;
        int startupResources = 0;
        try {
            // Names come from a reflective getNames call whose result is cast unchecked to a list
            // of strings.
            List<String> names = (List<String>) projectManager.getClass().getMethod("getNames").invoke(projectManager);
            for (String name : names) {
                Object project = null;
                try {
                    // A failed lookup leaves project null, and invokeGetter then returns empty for
                    // each field.
                    project = projectManager.getClass().getMethod("getProject", String.class).invoke(projectManager, name);
                } catch (Exception ignored) {
                }
                // These defaults mean an unreadable project counts as enabled, with no parent and
                // zero startup resources.
                boolean isEnabled = toBoolean(invokeGetter(project, "isEnabled").orElse(true));
                String parent = invokeGetter(project, "getParentProjectName").map(String::valueOf).orElse(null);
                int startup = toInt(invokeGetter(project, "getStartupResourceCount").orElse(0));

                if (isEnabled) {
                    enabled++;
                }
                // Only a non-blank parent name counts as inherited.
                if (parent != null && !parent.isBlank()) {
                    inherited++;
                }
                startupResources += startup;

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", name);
                row.put("enabled", isEnabled);
                row.put("parentProject", parent);
                row.put("lastModified", invokeGetter(project, "getLastModified").map(String::valueOf).orElse(null));
                row.put("publishedAt", invokeGetter(project, "getPublishedDate").map(String::valueOf).orElse(null));
                row.put("startupResourceCount", startup);
                rows.add(row);
            }
        } catch (Exception e) {
            logger.debug("Unable to inspect projects", e);
            snapshot.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }

        snapshot.put("available", true);
        snapshot.put("projects", rows);
        // Disabled is total minus enabled, floored at zero.
        snapshot.put("summary", Map.of(
            "totalProjects", rows.size(),
            "enabledProjects", enabled,
            "disabledProjects", Math.max(0, rows.size() - enabled),
            "inheritedProjects", inherited,
            "startupResources", startupResources));
        return snapshot;
    }

    /**
     * Numbers are truncated, while null and unparseable text give 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Booleans pass through. Other values are true only when their text equals true, ignoring
     * case, and null is false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }
}
