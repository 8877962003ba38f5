// Stand-in for the host platform's component API: delegate factories by component type.
package com.inductiveautomation.perspective.gateway.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentModelDelegateRegistry {
    private static final Logger log = LoggerFactory.getLogger(ComponentModelDelegateRegistry.class);
    private final Map<String, ComponentModelDelegateFactory> factories = new ConcurrentHashMap<>();

    public void register(String type, ComponentModelDelegateFactory factory) {
        factories.put(type, factory);
        log.info("Delegate registered for {}", type);
    }

    public void remove(String type) {
        ComponentModelDelegateFactory removed = factories.remove(type);
        log.info("Delegate {}: {}", removed != null ? "removed" : "not registered, nothing removed", type);
    }

    public Optional<ComponentModelDelegateFactory> getFactory(String type) {
        return Optional.ofNullable(factories.get(type));
    }
}
