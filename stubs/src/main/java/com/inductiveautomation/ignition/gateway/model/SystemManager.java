// Stand-in for the host platform: system name, version and data directory from the fixture's "system" section.
package com.inductiveautomation.ignition.gateway.model;

import com.google.gson.JsonObject;

import java.io.File;

public class SystemManager {
    private final String systemName;
    private final String version;
    private final String buildNumber;
    private final File dataDir;

    public SystemManager(JsonObject fixture) {
        JsonObject system = fixture.has("system") ? fixture.getAsJsonObject("system") : new JsonObject();
        systemName = system.has("systemName") ? system.get("systemName").getAsString() : null;
        version = system.has("version") ? system.get("version").getAsString() : null;
        buildNumber = system.has("buildNumber") ? system.get("buildNumber").getAsString() : null;
        // A relative directory is taken from the working directory.
        dataDir = new File(system.has("dataDir") ? system.get("dataDir").getAsString() : "data").getAbsoluteFile();
    }

    public String getSystemName() {
        return systemName;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public File getDataDir() {
        return dataDir;
    }
}
