/*
 * Gives each chart component a gateway-side model delegate that reports the license flag to the
 * client. While started, it listens to the shared ActivationState; each change, and each
 * request-license-status event, fires a license-change-event model event carrying a boolean
 * licenseState.
 */
package com.zentevo.gateway.license;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.perspective.gateway.api.Component;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegate;
import com.inductiveautomation.perspective.gateway.messages.EventFiredMsg;
import com.zentevo.gateway.GatewayHook;

public class LicenseStateDelegate extends ComponentModelDelegate implements LicenseListener {
    GatewayHook hook;
    Component component;
    public LicenseStateDelegate(Component component, GatewayHook hook) {
        super(component);
        this.hook = hook;
        this.component = component;
    }

    @Override
    public void onLicenseChanged(boolean active) {
        sendLicenseState(active);
    }

    private void sendLicenseState(boolean active) {
        var payload = new JsonObject();
        payload.addProperty("licenseState",active);
        component.fireEvent("model","license-change-event",payload);
    }


    @Override
    public void handleEvent(EventFiredMsg msg) {
        // Any other event name is ignored.
        if ("request-license-status".equals(msg.getEventName())) {
            sendLicenseState(GatewayHook.activationState.isActive());

        }
    }

    @Override
    protected void onStartup() {
        // Adding the listener fires the current value right away, so the client gets a state as
        // soon as the delegate starts.
        GatewayHook.activationState.addListener(this);
    }

    @Override
    protected void onShutdown() {
        GatewayHook.activationState.removeListener(this);
    }
}
