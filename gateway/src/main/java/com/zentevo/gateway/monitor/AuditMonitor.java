/*
 * Reports the configured audit profile, the profiles that exist, and how many of that profile's
 * records fall in the last day, grouped by action. Every path fills lastActivitySummary, with zero
 * counts on early exits and whatever was counted before a query failure.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.audit.AuditRecord;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewaySystemProperties;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditMonitor extends BaseMonitor {
  public AuditMonitor(GatewayContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "auditMonitor";
  }

  @Override
  public Object collect() {
    Map<String, Object> snapshot = new LinkedHashMap<>();
    // Missing services return the same keys as a normal run, all empty, plus an error.
    if (context == null || context.getAuditManager() == null || context.getSystemPropertiesManager() == null) {
      snapshot.put("configuredAuditProfile", null);
      snapshot.put("availableProfiles", List.of());
      snapshot.put("auditConfigured", false);
      snapshot.put("lastActivitySummary", Map.of("records24h", 0, "actionsByCategory", List.of()));
      snapshot.put("error", "Gateway audit services are unavailable.");
      return snapshot;
    }

    List<String> availableProfiles = context.getAuditManager().getAvailableAuditProfiles();
    String configuredProfile = context.getSystemPropertiesManager()
        .getPropertyValue(GatewaySystemProperties.GatewayAuditProfile);

    // A null or blank name means auditing is off, and the query is skipped.
    boolean configured = configuredProfile != null && !configuredProfile.isBlank();
    snapshot.put("configuredAuditProfile", configuredProfile);
    snapshot.put("availableProfiles", availableProfiles);
    snapshot.put("auditConfigured", configured);
    if (!configured) {
      snapshot.put("lastActivitySummary", Map.of(
          "records24h", 0,
          "actionsByCategory", List.of()));
      return snapshot;
    }

    Map<String, Integer> actionCounts = new LinkedHashMap<>();
    int last24h = 0;

    try {
      AuditProfile profile = context.getAuditManager().getProfile(configuredProfile);
      if (profile == null) {
        snapshot.put("error", "Configured audit profile is unavailable: " + configuredProfile);
        snapshot.put("lastActivitySummary", Map.of(
            "records24h", 0,
            "actionsByCategory", List.of()));
        return snapshot;
      }

      // Every query argument is null, and age filtering happens in the loop below.
      List<AuditRecord> records = profile.query(null, null, null, null, null, null, null, null);
      for (AuditRecord record : records) {
        // Records older than one day are skipped, while a record with no timestamp is counted.
        if (record.getTimestamp() != null
            && record.getTimestamp().toInstant().isBefore(Instant.now().minus(1, ChronoUnit.DAYS))) {
          continue;
        }
        last24h++;
        String action = record.getAction();
        if (action == null || action.isBlank()) {
          action = "unknown";
        }
        // Blank or missing actions are grouped under unknown. Merge adds 1 to an existing count or
        // starts it at 1.
        actionCounts.merge(action, 1, Integer::sum);
      }
    } catch (Exception e) {
      // A failure keeps the counts gathered so far and stores the message, or the exception class
      // name when the message is null.
      logger.debug("Unable to query audit profile {}", configuredProfile, e);
      snapshot.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }

    snapshot.put("lastActivitySummary", Map.of(
        "records24h", last24h,
        "actionsByCategory", sortedCounts(actionCounts, "action", "count")));
    return snapshot;
  }

  /**
   * Sorts counts highest first into key/value rows, and ties keep first-seen order. For example,
   * {login=3, save=5} gives save then login.
   */
  private static List<Map<String, Object>> sortedCounts(Map<String, Integer> counts, String keyField,
      String valueField) {
    List<Map<String, Object>> out = new ArrayList<>();
    counts.entrySet().stream()
        .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
        .forEach(entry -> out.add(Map.of(
            keyField, entry.getKey(),
            valueField, entry.getValue())));
    return out;
  }
}
