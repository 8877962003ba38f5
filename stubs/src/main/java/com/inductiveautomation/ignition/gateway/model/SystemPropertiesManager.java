// Stand-in for the host platform: the fixture's "systemProperties" section.
package com.inductiveautomation.ignition.gateway.model;

import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.Map;

public class SystemPropertiesManager {
    private final Map<GatewaySystemProperties, String> values = new EnumMap<>(GatewaySystemProperties.class);

    public SystemPropertiesManager(JsonObject fixture) {
        JsonObject section = fixture.has("systemProperties") ? fixture.getAsJsonObject("systemProperties") : new JsonObject();
        for (GatewaySystemProperties property : GatewaySystemProperties.values()) {
            if (section.has(property.getKey()) && !section.get(property.getKey()).isJsonNull()) {
                values.put(property, section.get(property.getKey()).getAsString());
            }
        }
    }

    public String getPropertyValue(GatewaySystemProperties property) {
        return values.get(property);
    }
}
