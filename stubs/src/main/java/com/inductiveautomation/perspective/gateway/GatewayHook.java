// Stand-in for the host platform's component module hook, as other modules reach it.
package com.inductiveautomation.perspective.gateway;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;

public class GatewayHook {
    private final PerspectiveContext context;

    private GatewayHook(PerspectiveContext context) {
        this.context = context;
    }

    public static GatewayHook get(GatewayContext gatewayContext) {
        return new GatewayHook(PerspectiveContext.get(gatewayContext));
    }

    public PerspectiveContext getContext() {
        return context;
    }
}
