// Stand-in for the host platform's component module: its registries and open sessions, one set per gateway context.
package com.inductiveautomation.perspective.gateway.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.perspective.common.api.ComponentRegistry;
import launcher.FixtureGatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerspectiveContext {
    private static final Map<GatewayContext, PerspectiveContext> CONTEXTS = new ConcurrentHashMap<>();
    private final ComponentRegistry componentRegistry = new ComponentRegistry();
    private final ComponentModelDelegateRegistry delegateRegistry = new ComponentModelDelegateRegistry();
    private final SessionMonitor sessionMonitor;

    private PerspectiveContext(GatewayContext context) {
        sessionMonitor = new SessionMonitor(((FixtureGatewayContext) context).getFixture());
    }

    public static PerspectiveContext get(GatewayContext context) {
        return CONTEXTS.computeIfAbsent(context, PerspectiveContext::new);
    }

    public ComponentRegistry getComponentRegistry() {
        return componentRegistry;
    }

    public ComponentModelDelegateRegistry getComponentModelDelegateRegistry() {
        return delegateRegistry;
    }

    public SessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }

    /** The fixture's "perspectiveSessions"; times are given in minutes before the fixture is loaded. */
    public static class SessionMonitor {
        private final List<SessionInfo> sessionInfos = new ArrayList<>();

        SessionMonitor(JsonObject fixture) {
            long now = System.currentTimeMillis();
            if (!fixture.has("perspectiveSessions")) {
                return;
            }
            for (JsonElement element : fixture.getAsJsonArray("perspectiveSessions")) {
                JsonObject s = element.getAsJsonObject();
                sessionInfos.add(new SessionInfo(text(s, "projectName"), text(s, "browser"), text(s, "deviceType"),
                        text(s, "currentPage"), text(s, "username"),
                        now - s.get("lastCommMinutesAgo").getAsLong() * 60_000L,
                        now - s.get("createdMinutesAgo").getAsLong() * 60_000L));
            }
        }

        private static String text(JsonObject session, String key) {
            return session.has(key) ? session.get(key).getAsString() : null;
        }

        public List<SessionInfo> getSessionInfos() {
            return List.copyOf(sessionInfos);
        }
    }

    public record SessionInfo(String projectName, String browser, String deviceType, String currentPage,
                              String username, long lastComm, long createdTime) {
    }
}
