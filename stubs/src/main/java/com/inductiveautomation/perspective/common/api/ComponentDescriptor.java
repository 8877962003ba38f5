// Stand-in for the host platform's component API: what a registered component declares.
package com.inductiveautomation.perspective.common.api;

import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.util.List;
import java.util.Set;

public interface ComponentDescriptor {
    String id();

    JsonObject schema();

    List<PaletteEntry> paletteEntries();

    List<ComponentEventDescriptor> events();

    Set<BrowserResource> resources();
}
