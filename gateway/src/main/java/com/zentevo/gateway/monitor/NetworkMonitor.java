/*
 * Lists gateway network connections with their state and address and classifies overall link
 * health. Connection objects are read through reflective getters, so fields that cannot be read
 * become placeholders rather than errors.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.gan.GatewayNetworkManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkMonitor extends BaseMonitor {
    public NetworkMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "networkMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        GatewayNetworkManager network = context.getGatewayNetworkManager();
        if (network == null) {
            snapshot.put("available", false);
            snapshot.put("error", "Gateway network manager is not available.");
            return snapshot;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        int connected = 0;
        int disconnected = 0;

        try {
            // Without the getter, an empty list is iterated. A non-Iterable result throws a
            // ClassCastException, which is caught below.
            Object connectionsValue = invokeGetter(network, "getAvailableConnections").orElse(List.of());
            for (Object connection : (Iterable<?>) connectionsValue) {
                String remoteId = invokeGetter(connection, "getRemoteId").map(String::valueOf).orElse("unknown");
                String state = invokeGetter(connection, "getState").map(String::valueOf).orElse("Unknown");
                // Lowercasing makes the match case-insensitive. Any state that is not a plain
                // connected match, including the Unknown default, counts as disconnected.
                String lowerState = state.toLowerCase();
                // "disconnected" also contains "connected"
                if (lowerState.contains("connected") && !lowerState.contains("disconnected")) {
                    connected++;
                } else {
                    disconnected++;
                }

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("remoteId", remoteId);
                row.put("state", state);
                row.put("address", invokeGetter(connection, "getAddress").map(String::valueOf).orElse(null));
                rows.add(row);
            }
        } catch (Exception e) {
            // A failure mid-loop keeps the rows already built, and the snapshot below still
            // reports available=true alongside the error.
            logger.debug("Unable to inspect gateway network", e);
            snapshot.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }

        snapshot.put("available", true);
        snapshot.put("connections", rows);
        // Health is healthy with no disconnections (including zero connections), critical when
        // none are connected, and degraded otherwise. For example, 3 connected and 1 down gives
        // degraded.
        snapshot.put("summary", Map.of(
            "total", rows.size(),
            "connected", connected,
            "disconnected", disconnected,
            "health", disconnected == 0 ? "healthy" : (connected == 0 ? "critical" : "degraded")));
        snapshot.put("trustConfigInconsistencyHint", disconnected > 0);
        return snapshot;
    }
}
