/*
 * Holds the name, status, and active and maximum connection counts of one datasource. The values
 * are filled through setters, and toMap exports them as an ordered map keyed by the field names.
 */
package com.zentevo.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status and connection pool use of one datasource.
 */
public class DatasourceMetrics implements Mappable {

    private String name;
    private String status;
    private int activeConnections;
    private int maxConnections;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getActiveConnections() {
        return activeConnections;
    }

    public void setActiveConnections(int activeConnections) {
        this.activeConnections = activeConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    @Override
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps insertion order, so output always lists name, status,
        // activeConnections, maxConnections; counts never set go out as 0 and names never set as
        // null.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("name", name);
        data.put("status", status);
        data.put("activeConnections", activeConnections);
        data.put("maxConnections", maxConnections);
        return data;
    }
}
