// Stand-in for the host platform: redundancy role and state from the fixture's "redundancy" section.
package com.inductiveautomation.ignition.gateway.redundancy;

import com.google.gson.JsonObject;

public class RedundancyManager {
    private final String role;
    private final String currentState;
    private final String syncState;

    public RedundancyManager(JsonObject fixture) {
        JsonObject redundancy = fixture.has("redundancy") ? fixture.getAsJsonObject("redundancy") : new JsonObject();
        role = redundancy.has("role") ? redundancy.get("role").getAsString() : null;
        currentState = redundancy.has("state") ? redundancy.get("state").getAsString() : null;
        syncState = redundancy.has("syncState") ? redundancy.get("syncState").getAsString() : null;
    }

    public String getRole() {
        return role;
    }

    public String getCurrentState() {
        return currentState;
    }

    public String getSyncState() {
        return syncState;
    }
}
