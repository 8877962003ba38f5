// Stand-in for the host platform's component API: a descriptor and the builder that makes it.
package com.inductiveautomation.perspective.common.api;

import com.inductiveautomation.ignition.common.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record ComponentDescriptorImpl(String id, String moduleId, String name, String paletteCategory,
                                      String defaultMetaName, JsonObject schema, List<PaletteEntry> paletteEntries,
                                      List<ComponentEventDescriptor> events, Set<BrowserResource> resources)
        implements ComponentDescriptor {

    public static class ComponentBuilder {
        private String id;
        private String moduleId;
        private String name;
        private String paletteCategory;
        private String defaultMetaName;
        private JsonObject schema;
        private final List<PaletteEntry> paletteEntries = new ArrayList<>();
        private List<ComponentEventDescriptor> events = List.of();
        private Set<BrowserResource> resources = Set.of();

        public static ComponentBuilder newBuilder() {
            return new ComponentBuilder();
        }

        public ComponentBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ComponentBuilder setModuleId(String moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public ComponentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ComponentBuilder setPaletteCategory(String paletteCategory) {
            this.paletteCategory = paletteCategory;
            return this;
        }

        public ComponentBuilder setDefaultMetaName(String defaultMetaName) {
            this.defaultMetaName = defaultMetaName;
            return this;
        }

        public ComponentBuilder setSchema(JsonObject schema) {
            this.schema = schema;
            return this;
        }

        public ComponentBuilder addPaletteEntry(String id, String label, String tooltip, BufferedImage thumbnail,
                                                JsonObject props) {
            paletteEntries.add(new PaletteEntry(id, label, tooltip, thumbnail, props));
            return this;
        }

        public ComponentBuilder setEvents(List<ComponentEventDescriptor> events) {
            this.events = List.copyOf(events);
            return this;
        }

        public ComponentBuilder setResources(Set<BrowserResource> resources) {
            this.resources = Set.copyOf(resources);
            return this;
        }

        public ComponentDescriptor build() {
            return new ComponentDescriptorImpl(id, moduleId, name, paletteCategory, defaultMetaName, schema,
                    List.copyOf(paletteEntries), events, resources);
        }
    }
}
