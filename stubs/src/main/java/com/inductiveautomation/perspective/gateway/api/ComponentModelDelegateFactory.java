// Stand-in for the host platform's component API: makes the delegate for a new component instance.
package com.inductiveautomation.perspective.gateway.api;

@FunctionalInterface
public interface ComponentModelDelegateFactory {
    ComponentModelDelegate create(Component component);
}
