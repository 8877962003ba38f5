// Stand-in for the host platform: the descriptive details of an installed module.
package com.inductiveautomation.ignition.common.modules;

import com.inductiveautomation.ignition.common.licensing.LicenseState;

public class ModuleInfo {
    private final String id;
    private final String name;
    private final String version;
    private final String description;
    private final boolean licensed;

    public ModuleInfo(String id, String name, String version, String description, boolean licensed) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
        this.licensed = licensed;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A free module has no licence state; any other one runs in trial, as licensing always refuses.
     */
    public LicenseState getLicenseState() {
        return licensed ? new LicenseState() : null;
    }
}
