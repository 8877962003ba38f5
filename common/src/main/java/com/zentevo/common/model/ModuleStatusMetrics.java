/*
 * Carries the id, name, version and state text of one module. The values are set through setters
 * and exported by toMap as an ordered map keyed by the field names.
 */
package com.zentevo.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identity and run state of one installed module.
 */
public class ModuleStatusMetrics implements Mappable {

    private String id;
    private String name;
    private String version;
    private String state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public Map<String, Object> toMap() {
        // The key order is fixed as id, name, version, state; a field never set is written as a
        // null value rather than left out.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", id);
        data.put("name", name);
        data.put("version", version);
        data.put("state", state);
        return data;
    }
}
