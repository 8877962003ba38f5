// Stand-in for the host platform: a project's required roles.
package com.inductiveautomation.ignition.common.project;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlobalProps {
    @SerializedName("view")
    private List<String> requiredViewRoles;
    @SerializedName("save")
    private List<String> requiredSaveRoles;
    @SerializedName("delete")
    private List<String> requiredDeleteRoles;

    public List<String> getRequiredViewRoles() {
        return requiredViewRoles == null ? List.of() : requiredViewRoles;
    }

    public List<String> getRequiredSaveRoles() {
        return requiredSaveRoles == null ? List.of() : requiredSaveRoles;
    }

    public List<String> getRequiredDeleteRoles() {
        return requiredDeleteRoles == null ? List.of() : requiredDeleteRoles;
    }
}
