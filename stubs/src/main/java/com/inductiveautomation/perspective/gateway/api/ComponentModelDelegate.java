// Stand-in for the host platform's component API: gateway-side logic attached to one component instance.
package com.inductiveautomation.perspective.gateway.api;

import com.inductiveautomation.perspective.gateway.messages.EventFiredMsg;

public abstract class ComponentModelDelegate {
    protected final Component component;

    protected ComponentModelDelegate(Component component) {
        this.component = component;
    }

    public void startup() {
        onStartup();
    }

    public void shutdown() {
        onShutdown();
    }

    protected abstract void onStartup();

    protected abstract void onShutdown();

    public abstract void handleEvent(EventFiredMsg msg);
}
