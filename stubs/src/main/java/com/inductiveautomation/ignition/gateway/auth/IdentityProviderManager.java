// Stand-in for the host platform: the identity providers named in the fixture's "identityProviders" section.
package com.inductiveautomation.ignition.gateway.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class IdentityProviderManager {
    private final List<String> identityProviders = new ArrayList<>();

    public IdentityProviderManager(JsonObject fixture) {
        if (fixture.has("identityProviders")) {
            for (JsonElement provider : fixture.getAsJsonArray("identityProviders")) {
                identityProviders.add(provider.getAsJsonObject().get("name").getAsString());
            }
        }
    }

    public List<String> getIdentityProviders() {
        return identityProviders;
    }
}
