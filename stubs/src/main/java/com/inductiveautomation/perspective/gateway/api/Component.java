// Stand-in for the host platform's component API: a component instance on the gateway; its fired events go to a sink.
package com.inductiveautomation.perspective.gateway.api;

import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.util.function.Consumer;

public class Component {
    private final String componentType;
    private final Consumer<FiredEvent> sink;

    public Component(String componentType, Consumer<FiredEvent> sink) {
        this.componentType = componentType;
        this.sink = sink;
    }

    public String getComponentType() {
        return componentType;
    }

    public void fireEvent(String scope, String eventName, JsonObject payload) {
        sink.accept(new FiredEvent(scope, eventName, payload));
    }

    public record FiredEvent(String scope, String eventName, JsonObject payload) {
    }
}
