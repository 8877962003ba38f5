// Stand-in for the host platform: the base of a gateway module hook, called by the host in its start order.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;

import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public boolean isFreeModule() {
        return false;
    }

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public void mountRouteHandlers(RouteGroup routes) {
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }
}
