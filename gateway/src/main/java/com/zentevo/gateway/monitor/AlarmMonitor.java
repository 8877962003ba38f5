/*
 * Builds an alarm-health snapshot from the gateway's alarm manager by reading its counts through
 * reflective getters and deriving risk flags from fixed thresholds. A missing or failing getter
 * falls back to zero or an empty list, so a found manager always yields the same keys.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlarmMonitor extends BaseMonitor {
    public AlarmMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "alarmMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        Object manager = invokeGetter(context, "getAlarmManager").orElse(null);
        // Without a manager, the snapshot holds only available=false and an error.
        if (manager == null) {
            snapshot.put("available", false);
            snapshot.put("error", "Alarm manager is not available.");
            return snapshot;
        }

        int active = toInt(invokeGetter(manager, "getActiveAlarmCount").orElse(0));
        int shelved = toInt(invokeGetter(manager, "getShelvedAlarmCount").orElse(0));
        int pipelines = toInt(invokeGetter(manager, "getPipelineCount").orElse(0));
        int journals = toList(invokeGetter(manager, "getAlarmJournalProfiles").orElse(List.of())).size();
        int highPriority = toInt(invokeGetter(manager, "getHighPriorityAlarmCount").orElse(0));

        snapshot.put("available", true);
        snapshot.put("counts", Map.of(
            "active", active,
            "shelved", shelved,
            "highPriority", highPriority,
            "pipelines", pipelines,
            "journals", journals));
        snapshot.put("alarmJournalPresent", journals > 0);
        // Either threshold trips the flag: 80 active with 30 high-priority gives true, while 99
        // active with 24 gives false.
        snapshot.put("alarmStormRisk", active >= 100 || highPriority >= 25);
        snapshot.put("warningIndicators", Map.of(
            "highShelvedCount", shelved >= 50,
            "missingJournal", journals == 0,
            "noPipelines", pipelines == 0));
        return snapshot;
    }

    /**
     * Numbers are truncated (3.9 gives 3) and null gives 0. Other values are parsed from their
     * string form, and a parse failure gives 0.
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
     * Lists pass through, other Iterables are copied, and anything else becomes empty, which
     * counts as zero journals.
     */
    private static List<?> toList(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> out = new ArrayList<>();
            for (Object obj : iterable) {
                out.add(obj);
            }
            return out;
        }
        return List.of();
    }
}
