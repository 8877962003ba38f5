// Stand-in for the host platform: a tag group (name and properties such as its rate).
package com.inductiveautomation.ignition.common.tags.config;

import com.inductiveautomation.ignition.common.config.PropertySet;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagGroupConfiguration {
    private final String name;
    private final Map<String, Object> config;

    public TagGroupConfiguration(String name, Map<String, Object> config) {
        this.name = name;
        this.config = new LinkedHashMap<>(config);
    }

    public String getName() {
        return name;
    }

    public PropertySet getConfig() {
        return new PropertySet(config);
    }
}
