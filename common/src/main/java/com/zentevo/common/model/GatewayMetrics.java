/*
 * Holds descriptive gateway fields plus uptime as a plain bean and exposes them as an ordered map
 * for the snapshot.
 */
package com.zentevo.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayMetrics implements Mappable {

    private String contextName;
    private String state;
    private String redundancyState;
    /**
     * This is a primitive long, so it defaults to 0 when never set and always appears as a number
     * in the map, unlike the string fields, which may be null.
     */
    private long uptimeMs;
    private String homeDirectory;

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRedundancyState() {
        return redundancyState;
    }

    public void setRedundancyState(String redundancyState) {
        this.redundancyState = redundancyState;
    }

    public long getUptimeMs() {
        return uptimeMs;
    }

    public void setUptimeMs(long uptimeMs) {
        this.uptimeMs = uptimeMs;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    /**
     * Keys follow field order. Each call builds a fresh LinkedHashMap, so changing the result does
     * not alter this object.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("contextName", contextName);
        data.put("state", state);
        data.put("redundancyState", redundancyState);
        data.put("uptimeMs", uptimeMs);
        data.put("homeDirectory", homeDirectory);
        return data;
    }
}
