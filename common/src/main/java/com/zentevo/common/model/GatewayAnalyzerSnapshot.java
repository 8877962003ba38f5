/*
 * Aggregates one sampled view of gateway state, resource figures, modules and datasources, and
 * flattens it into nested maps through toMap. Each nested object supplies its own map through
 * Mappable, and this class assembles those maps under a fixed key order.
 */
package com.zentevo.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayAnalyzerSnapshot {

    private long timestamp;
    private GatewayMetrics gateway;
    private SystemResourceMetrics resources;
    /**
     * Both lists start empty, but their setters accept null, which toMapList turns back into an
     * empty list.
     */
    private List<ModuleStatusMetrics> modules = new ArrayList<ModuleStatusMetrics>();
    private List<DatasourceMetrics> datasources = new ArrayList<DatasourceMetrics>();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public GatewayMetrics getGateway() {
        return gateway;
    }

    public void setGateway(GatewayMetrics gateway) {
        this.gateway = gateway;
    }

    public SystemResourceMetrics getResources() {
        return resources;
    }

    public void setResources(SystemResourceMetrics resources) {
        this.resources = resources;
    }

    public List<ModuleStatusMetrics> getModules() {
        return modules;
    }

    public void setModules(List<ModuleStatusMetrics> modules) {
        this.modules = modules;
    }

    public List<DatasourceMetrics> getDatasources() {
        return datasources;
    }

    public void setDatasources(List<DatasourceMetrics> datasources) {
        this.datasources = datasources;
    }

    /**
     * Insertion order gives stable keys: timestamp, gateway, resources, modules, datasources. A
     * null gateway or resources yields a null value rather than a missing key.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("timestamp", timestamp);
        data.put("gateway", gateway != null ? gateway.toMap() : null);
        data.put("resources", resources != null ? resources.toMap() : null);
        data.put("modules", toMapList(modules));
        data.put("datasources", toMapList(datasources));
        return data;
    }

    /**
     * Converts each element through its own toMap. A null list yields an empty list, but a null
     * element inside the list throws NullPointerException.
     */
    private static <T extends Mappable> List<Map<String, Object>> toMapList(List<T> items) {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        if (items == null) {
            return values;
        }
        for (T item : items) {
            values.add(item.toMap());
        }
        return values;
    }
}
