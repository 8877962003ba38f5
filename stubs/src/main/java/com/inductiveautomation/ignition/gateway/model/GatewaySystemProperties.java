// Stand-in for the host platform: the gateway system properties the module reads, each named by its key
// in the fixture's "systemProperties" section.
package com.inductiveautomation.ignition.gateway.model;

public enum GatewaySystemProperties {
    GatewayAuditProfile("gatewayAuditProfile"),
    DesignerRoleName("designerRoleName");

    private final String key;

    GatewaySystemProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
