// Stand-in for the host platform: the user sources of the fixture's "userSources" section.
package com.inductiveautomation.ignition.gateway.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserSourceManager {
    public class ProfileHandler {
        public List<DecodedResource> getResources() {
            return profiles.values().stream()
                    .map(profile -> new DecodedResource(profile.getName(), profile.isEnabled()))
                    .toList();
        }
    }

    private final Map<String, UserSourceProfile> profiles = new LinkedHashMap<>();
    private final ProfileHandler profileHandler = new ProfileHandler();

    public UserSourceManager(JsonObject fixture) {
        if (fixture.has("userSources")) {
            for (UserSourceProfile profile : new Gson().fromJson(fixture.get("userSources"), UserSourceProfile[].class)) {
                profiles.put(profile.getName(), profile);
            }
        }
    }

    public ProfileHandler getUserProfileHandler() {
        return profileHandler;
    }

    public UserSourceProfile getProfile(String name) {
        return profiles.get(name);
    }
}
