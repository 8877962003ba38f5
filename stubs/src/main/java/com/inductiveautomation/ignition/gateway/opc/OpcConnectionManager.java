// Stand-in for the host platform: the OPC connections of the fixture's "opc" section.
package com.inductiveautomation.ignition.gateway.opc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpcConnectionManager {
    public record ConfiguredConnection(DecodedResource resource, Connection connection) {
    }

    public static class Connection {
        private final String state;

        Connection(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    private final List<ConfiguredConnection> connections = new ArrayList<>();

    public OpcConnectionManager(JsonObject fixture) {
        JsonObject section = fixture.has("opc") ? fixture.getAsJsonObject("opc") : new JsonObject();
        if (section.has("connections")) {
            for (JsonElement element : section.getAsJsonArray("connections")) {
                JsonObject connection = element.getAsJsonObject();
                boolean enabled = connection.get("enabled").getAsBoolean();
                // A disabled connection is never opened.
                String state = enabled ? connection.get("state").getAsString() : "DISABLED";
                connections.add(new ConfiguredConnection(
                        new DecodedResource(connection.get("name").getAsString(), enabled), new Connection(state)));
            }
        }
    }

    public Collection<ConfiguredConnection> getConnections() {
        return connections;
    }
}
