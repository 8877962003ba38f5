// Stand-in for the host platform: the name of one tag group, as listed in a provider's status.
package com.inductiveautomation.ignition.common.sqltags.model;

public class BasicInformation {
    private final String name;

    public BasicInformation(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
