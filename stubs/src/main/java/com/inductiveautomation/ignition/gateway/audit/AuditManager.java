// Stand-in for the host platform: the audit profiles of the fixture's "auditProfiles" section. Record
// times are given in minutes before the fixture is loaded.
package com.inductiveautomation.ignition.gateway.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.common.audit.AuditRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditManager {
    private final Map<String, AuditProfile> profiles = new LinkedHashMap<>();

    public AuditManager(JsonObject fixture) {
        long now = System.currentTimeMillis();
        if (!fixture.has("auditProfiles")) {
            return;
        }
        for (JsonElement element : fixture.getAsJsonArray("auditProfiles")) {
            JsonObject profile = element.getAsJsonObject();
            List<AuditRecord> records = new ArrayList<>();
            if (profile.has("records")) {
                for (JsonElement recordElement : profile.getAsJsonArray("records")) {
                    JsonObject record = recordElement.getAsJsonObject();
                    records.add(new AuditRecord(
                            record.get("actor").getAsString(),
                            record.get("action").getAsString(),
                            record.has("target") ? record.get("target").getAsString() : null,
                            new Date(now - record.get("minutesAgo").getAsLong() * 60_000L)));
                }
            }
            String name = profile.get("name").getAsString();
            profiles.put(name, new AuditProfile(name, records));
        }
    }

    public List<String> getAvailableAuditProfiles() {
        return List.copyOf(profiles.keySet());
    }

    public AuditProfile getProfile(String name) {
        return profiles.get(name);
    }
}
