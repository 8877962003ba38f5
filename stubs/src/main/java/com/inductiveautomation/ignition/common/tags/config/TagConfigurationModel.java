// Stand-in for the host platform: the configuration of one tag node.
package com.inductiveautomation.ignition.common.tags.config;

import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps.TypedProperty;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagConfigurationModel {
    private final TagObjectType type;
    private final Map<String, Object> config;

    /** A null type stands for a path that holds no node. */
    public TagConfigurationModel(TagObjectType type, Map<String, Object> config) {
        this.type = type;
        this.config = new LinkedHashMap<>(config);
    }

    public TagObjectType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProperty<T> property) {
        return (T) config.get(property.getName());
    }

    public PropertySet getLocalConfiguration() {
        return new PropertySet(config);
    }
}
