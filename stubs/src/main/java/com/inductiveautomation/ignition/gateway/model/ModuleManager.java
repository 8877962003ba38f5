// Stand-in for the host platform: the installed modules of the fixture's "modules" section. State times are
// given in minutes before the fixture is loaded.
package com.inductiveautomation.ignition.gateway.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ModuleManager {
    private final List<GatewayModule> modules = new ArrayList<>();

    public ModuleManager(JsonObject fixture) {
        long now = System.currentTimeMillis();
        if (!fixture.has("modules")) {
            return;
        }
        for (JsonElement element : fixture.getAsJsonArray("modules")) {
            JsonObject module = element.getAsJsonObject();
            ModuleInfo info = new ModuleInfo(
                    module.get("id").getAsString(),
                    module.get("name").getAsString(),
                    module.get("version").getAsString(),
                    module.has("description") ? module.get("description").getAsString() : null,
                    module.has("licensed") && module.get("licensed").getAsBoolean());
            modules.add(new GatewayModule(
                    info,
                    module.get("state").getAsString(),
                    new Date(now - module.get("stateMinutesAgo").getAsLong() * 60_000L),
                    module.has("faultCause") ? module.get("faultCause").getAsString() : null,
                    module.has("faultReason") ? module.get("faultReason").getAsString() : null));
        }
    }

    public Collection<GatewayModule> getModules() {
        return modules;
    }
}
