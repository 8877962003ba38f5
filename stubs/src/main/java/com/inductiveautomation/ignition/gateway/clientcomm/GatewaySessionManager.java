// Stand-in for the host platform: the client sessions of the fixture's "clientSessions" section. Their ages
// are given in minutes before the fixture is loaded.
package com.inductiveautomation.ignition.gateway.clientcomm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GatewaySessionManager {
    private final List<ClientReqSession> sessions = new ArrayList<>();

    public GatewaySessionManager(JsonObject fixture) {
        long now = System.currentTimeMillis();
        if (fixture.has("clientSessions")) {
            for (JsonElement element : fixture.getAsJsonArray("clientSessions")) {
                JsonObject session = element.getAsJsonObject();
                sessions.add(new ClientReqSession(
                        session.get("scope").getAsInt(),
                        session.get("project").getAsString(),
                        session.has("username") ? session.get("username").getAsString() : null,
                        now - session.get("createdMinutesAgo").getAsLong() * 60_000L,
                        now - session.get("lastAccessMinutesAgo").getAsLong() * 60_000L));
            }
        }
    }

    public List<ClientReqSession> findSessions() {
        return sessions;
    }
}
