// Stand-in for the host platform: an installed module and its state.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.modules.ModuleInfo;

import java.util.Date;

public class GatewayModule {
    private final ModuleInfo info;
    private final String state;
    private final Date stateTimestamp;
    private final String faultCause;
    private final String faultReason;

    public GatewayModule(ModuleInfo info, String state, Date stateTimestamp, String faultCause, String faultReason) {
        this.info = info;
        this.state = state;
        this.stateTimestamp = stateTimestamp;
        this.faultCause = faultCause;
        this.faultReason = faultReason;
    }

    public ModuleInfo getInfo() {
        return info;
    }

    public String getState() {
        return state;
    }

    /**
     * Only the time the module entered its current state is known; other states give null.
     */
    public Date getStateTimestamp(String state) {
        return this.state.equals(state) ? stateTimestamp : null;
    }

    public String getFaultCause() {
        return faultCause;
    }

    public String getFaultReason() {
        return faultReason;
    }
}
