package com.zentevo.gateway.export;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteHandler;
import com.zentevo.gateway.AnalysisPackageService;
import com.zentevo.gateway.RequestAuth;

import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ResourceSummaryRoute implements RouteHandler {

    private final Supplier<AnalysisPackageService> analysisSupplier;

    public ResourceSummaryRoute(Supplier<AnalysisPackageService> analysisSupplier) {
        this.analysisSupplier = analysisSupplier;
    }

    @Override
    public Object handle(RequestContext context, HttpServletResponse response) throws Exception {
        // Authorization runs first, so an unauthorized caller never reaches the analysis service.
        if (!RequestAuth.authorize(context, response)) {
            return Map.of("ok", false, "error", "Unauthorized");
        }

        // Throws IllegalStateException when the supplier yields null. The supplier is asked again
        // on every request.
        AnalysisPackageService analysisService = getAnalysisService();
        Map<String, Object> payload = analysisService.getPayload();
        // An empty map here still lets the three reads below run. Each of them then yields null
        // and counts as 0.
        Map<String, Object> system = extractMap(payload, "inventory", "resource", "system");
        // Each metric is read from inventory.resource.system.<group>.<key>. A missing or
        // non-numeric value counts as 0 and still enters the average, e.g. cpu 40, memory 60, disk
        // missing gives (40 + 60 + 0) / 3 = 33.33.
        double cpu = toDouble(extractValue(system, "cpu", "cpuUsage"));
        double memory = toDouble(extractValue(system, "memory", "memoryUsage"));
        double disk = toDouble(extractValue(system, "disk", "diskUsage"));
        double averageLoad = round((cpu + memory + disk) / 3.0, 2);

        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("generatedAt", Instant.now().toString());
        out.put("averageLoadPercent", averageLoad);
        // The average is taken from the unrounded metrics, and each metric here is rounded on its
        // own. So the average can differ slightly from the mean of these three rounded figures.
        out.put("resourceAverageUsage", Map.of(
                "cpuUsagePercent", round(cpu, 2),
                "memoryUsagePercent", round(memory, 2),
                "diskUsagePercent", round(disk, 2)
        ));
        return out;
    }

    private AnalysisPackageService getAnalysisService() {
        AnalysisPackageService analysisService = analysisSupplier.get();
        if (analysisService == null) {
            throw new IllegalStateException("Gateway Analyzer analysis package service is not initialized.");
        }
        return analysisService;
    }

    /**
     * Walks nested maps by key. Any level that is not a map yields an empty map, never null.
     */
    private static Map<String, Object> extractMap(Map<String, Object> root, String... keys) {
        Object current = root;
        for (String key : keys) {
            if (!(current instanceof Map<?, ?> map)) {
                return Map.of();
            }
            current = map.get(key);
        }
        if (current instanceof Map<?, ?> map) {
            // The cast is unchecked, so the key and value types are not verified.
            return (Map<String, Object>) map;
        }
        return Map.of();
    }

    /**
     * Works like extractMap but returns the raw leaf value. It gives null when an intermediate
     * level is not a map or a key is absent.
     */
    private static Object extractValue(Map<String, Object> root, String... keys) {
        Object current = root;
        for (String key : keys) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    /**
     * Numbers convert directly. Other values are parsed from their string form, so the string
     * "42.5" gives 42.5, and anything unparseable gives 0.
     */
    private static double toDouble(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Half-up rounding, e.g. 33.3333 at 2 places: 3333.33 rounds to 3333, giving 33.33.
     */
    private static double round(double value, int places) {
        // Every call in this class passes 2, so scale is 100.
        double scale = Math.pow(10.0, places);
        return Math.round(value * scale) / scale;
    }
}
