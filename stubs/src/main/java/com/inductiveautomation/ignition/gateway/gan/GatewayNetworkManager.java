// Stand-in for the host platform: the gateway network, from the fixture's "gan" section.
package com.inductiveautomation.ignition.gateway.gan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.inductiveautomation.metro.impl.ConnectionWatcher;

import java.util.Collection;
import java.util.List;

public class GatewayNetworkManager {
    private final String publicAddress;
    private final List<ConnectionWatcher> connections;

    public GatewayNetworkManager(JsonObject fixture) {
        JsonObject gan = fixture.has("gan") ? fixture.getAsJsonObject("gan") : new JsonObject();
        publicAddress = gan.has("publicAddress") ? gan.get("publicAddress").getAsString() : null;
        connections = gan.has("connections")
                ? List.of(new Gson().fromJson(gan.get("connections"), ConnectionWatcher[].class))
                : List.of();
    }

    public Collection<ConnectionWatcher> getAvailableConnections() {
        return connections;
    }

    public String getPublicAddress() {
        return publicAddress;
    }
}
