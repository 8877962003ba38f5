// Stand-in for the host platform: a named property.
package com.inductiveautomation.ignition.common.config;

public class Property {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
