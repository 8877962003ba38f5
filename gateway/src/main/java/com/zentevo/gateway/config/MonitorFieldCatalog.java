package com.zentevo.gateway.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates excluded monitor field paths of the form "monitorKey.field", or deeper such as
 * "tagMonitor.tags.tagInventoryFlat".
 */
public final class MonitorFieldCatalog {

    /**
     * The fourteen monitor keys MonitorCatalogRoute lists.
     */
    private static final Set<String> MONITOR_KEYS = Set.of(
            "databaseMonitor",
            "alarmMonitor",
            "auditMonitor",
            "projectMonitor",
            "redundancyMonitor",
            "networkMonitor",
            "resourceMonitor",
            "scriptMonitor",
            "sessionMonitor",
            "storeForwardMonitor",
            "systemMonitor",
            "tagMonitor",
            "userMonitor",
            "securityMonitor");

    private MonitorFieldCatalog() {
    }

    /**
     * Trims each entry and drops blanks and repeats, keeping first-seen order. Valid paths are
     * returned; each invalid one is added to invalid. For example, [" tagMonitor.tags ", "",
     * "tagMonitor.tags", "fooMonitor.x", "userMonitor"] returns ["tagMonitor.tags"] and adds
     * "fooMonitor.x" and "userMonitor" to invalid.
     */
    public static List<String> normalizeAndValidateExcluded(List<String> requested, List<String> invalid) {
        LinkedHashSet<String> entries = new LinkedHashSet<>();
        if (requested != null) {
            for (String entry : requested) {
                String trimmed = entry != null ? entry.trim() : "";
                if (!trimmed.isEmpty()) {
                    entries.add(trimmed);
                }
            }
        }
        List<String> valid = new ArrayList<>();
        for (String entry : entries) {
            if (isValid(entry)) {
                valid.add(entry);
            } else {
                invalid.add(entry);
            }
        }
        return List.copyOf(valid);
    }

    /**
     * Needs a known monitor key followed by at least one field segment; no segment may be empty.
     */
    private static boolean isValid(String path) {
        String[] segments = path.split("\\.", -1);
        if (segments.length < 2 || !MONITOR_KEYS.contains(segments[0])) {
            return false;
        }
        for (String segment : segments) {
            if (segment.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
