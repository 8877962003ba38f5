// Stand-in for the host platform's component API: the registered component descriptors, by id.
package com.inductiveautomation.perspective.common.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentRegistry {
    private static final Logger log = LoggerFactory.getLogger(ComponentRegistry.class);
    private final Map<String, ComponentDescriptor> components = new ConcurrentHashMap<>();

    public void registerComponent(ComponentDescriptor descriptor) {
        components.put(descriptor.id(), descriptor);
        log.info("Component registered: {} ({} palette entries)", descriptor.id(), descriptor.paletteEntries().size());
    }

    public void removeComponent(String id) {
        ComponentDescriptor removed = components.remove(id);
        log.info("Component {}: {}", removed != null ? "removed" : "not registered, nothing removed", id);
    }

    public Collection<ComponentDescriptor> getComponents() {
        return Collections.unmodifiableCollection(components.values());
    }
}
