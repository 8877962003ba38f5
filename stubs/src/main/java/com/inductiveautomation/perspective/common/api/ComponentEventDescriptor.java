// Stand-in for the host platform's component API: an event a component fires, with its payload schema.
package com.inductiveautomation.perspective.common.api;

import com.inductiveautomation.ignition.common.gson.JsonObject;

public record ComponentEventDescriptor(String name, String description, JsonObject schema) {
}
