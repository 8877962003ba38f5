/*
 * Reports the gateway's redundancy role, state and sync status, read reflectively as strings, and
 * judges failover readiness from them.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class RedundancyMonitor extends BaseMonitor {
    public RedundancyMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "redundancyMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        Object manager = invokeGetter(context, "getRedundancyManager").orElse(null);
        // If no manager can be read, the snapshot holds only available=false and an error.
        if (manager == null) {
            snapshot.put("available", false);
            snapshot.put("error", "Redundancy manager is not available.");
            return snapshot;
        }

        String role = invokeGetter(manager, "getRole").map(String::valueOf).orElse(null);
        String state = invokeGetter(manager, "getCurrentState").map(String::valueOf).orElse(null);
        String sync = invokeGetter(manager, "getSyncState").map(String::valueOf).orElse(null);

        // Ready needs a state containing running and a sync status that is absent or free of
        // fault, both checked case-insensitively. For example, Running with Faulted sync is
        // not_ready.
        boolean ready = state != null
                && state.toLowerCase().contains("running")
                && (sync == null || !sync.toLowerCase().contains("fault"));

        snapshot.put("available", true);
        snapshot.put("role", role);
        snapshot.put("state", state);
        snapshot.put("syncStatus", sync);
        snapshot.put("failoverReadiness", ready ? "ready" : "not_ready");
        // The backup hint is simply the inverse of readiness.
        snapshot.put("staleBackupHint", !ready);
        return snapshot;
    }
}
