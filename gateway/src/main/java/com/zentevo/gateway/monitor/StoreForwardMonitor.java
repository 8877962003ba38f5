/*
 * Reports store-and-forward health: it fetches a manager from the gateway context through
 * invokeGetter and reads four counters from it. When no manager is obtained, it returns a map
 * flagged unavailable, with an error message.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class StoreForwardMonitor extends BaseMonitor {

    public StoreForwardMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "storeForwardMonitor";
    }

    @Override
    public Object collect() {
        Map<String, Object> res = new LinkedHashMap<>();
        Object forwardManager = invokeGetter(context, "getStoreAndForwardManager").orElse(null);
        if (forwardManager == null) {
            res.put("available", false);
            res.put("error", "Store-and-forward manager is not available.");
            return res;
        }

        // Each counter defaults to 0 when its getter yields nothing, and toLongValue turns numbers
        // or numeric text into a long.
        long quarantineCount = toLongValue(invokeGetter(forwardManager, "getQuarantineCount").orElse(0L));
        long backlogCount = toLongValue(invokeGetter(forwardManager, "getBacklogCount").orElse(0L));
        long transmissionErrors = toLongValue(invokeGetter(forwardManager, "getTransmissionErrorCount").orElse(0L));
        long pendingRecords = toLongValue(invokeGetter(forwardManager, "getPendingRecords").orElse(0L));

        res.put("available", true);
        res.put("quarantineCount", quarantineCount);
        res.put("backlogCount", backlogCount);
        res.put("pendingRecords", pendingRecords);
        res.put("transmissionErrors", transmissionErrors);
        // Pressure is flagged at a backlog of 10,000 or at 50,000 pending records, e.g. backlog
        // 9,999 with 50,000 pending still counts. Any errors or quarantined items set the issue
        // hint.
        res.put("historianPressure", backlogCount >= 10_000 || pendingRecords >= 50_000);
        res.put("transmissionIssueHint", transmissionErrors > 0 || quarantineCount > 0);
        return res;
    }

    /**
     * Text that does not parse as a long, such as "12.5", becomes 0 instead of throwing.
     */
    private static long toLongValue(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
