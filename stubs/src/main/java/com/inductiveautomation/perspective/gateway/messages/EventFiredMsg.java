// Stand-in for the host platform's component API: an event the browser sent to a component.
package com.inductiveautomation.perspective.gateway.messages;

import com.inductiveautomation.ignition.common.gson.JsonObject;

public class EventFiredMsg {
    private final String eventName;
    private final JsonObject payload;

    public EventFiredMsg(String eventName, JsonObject payload) {
        this.eventName = eventName;
        this.payload = payload;
    }

    public String getEventName() {
        return eventName;
    }

    public JsonObject getPayload() {
        return payload;
    }
}
