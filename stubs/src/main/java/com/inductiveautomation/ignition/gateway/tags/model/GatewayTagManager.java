// Stand-in for the host platform: the gateway's tag providers, from the fixture's "tagProviders" section.
package com.inductiveautomation.ignition.gateway.tags.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayTagManager {
    private final List<TagProvider> providers = new CopyOnWriteArrayList<>();

    public GatewayTagManager(JsonObject fixtureRoot) {
        if (fixtureRoot.has("tagProviders")) {
            for (JsonElement element : fixtureRoot.getAsJsonArray("tagProviders")) {
                providers.add(new TagProvider(element.getAsJsonObject()));
            }
        }
    }

    public List<TagProvider> getTagProviders() {
        return List.copyOf(providers);
    }

    /** The managed provider of that name, created and added to the providers on first call. */
    public synchronized ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration configuration) {
        ManagedTagProvider existing = managed(configuration.getName());
        if (existing != null) {
            return existing;
        }
        ManagedTagProvider created = new ManagedTagProvider(configuration);
        providers.add(created);
        return created;
    }

    /** For the launcher's "tags" command: "path<TAB>dataType<TAB>value" per tag, sorted by path. */
    public List<String> describeManagedTags(String providerName) {
        ManagedTagProvider provider = managed(providerName);
        return provider != null ? provider.describeTags() : List.of();
    }

    private ManagedTagProvider managed(String name) {
        for (TagProvider provider : providers) {
            if (provider instanceof ManagedTagProvider managed && provider.getName().equals(name)) {
                return managed;
            }
        }
        return null;
    }
}
