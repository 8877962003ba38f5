// Stand-in for the host platform: alarms, pipelines and journals from the fixture's "alarms" section.
package com.inductiveautomation.ignition.gateway.alarming;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class AlarmManager {
    private record Alarm(String source, String priority, boolean shelved) {
    }

    private final List<Alarm> alarms;
    private final List<String> pipelines;
    private final List<String> journals;

    public AlarmManager(JsonObject fixture) {
        JsonObject section = fixture.has("alarms") ? fixture.getAsJsonObject("alarms") : new JsonObject();
        Gson gson = new Gson();
        alarms = section.has("active") ? List.of(gson.fromJson(section.get("active"), Alarm[].class)) : List.of();
        pipelines = section.has("pipelines") ? List.of(gson.fromJson(section.get("pipelines"), String[].class)) : List.of();
        journals = section.has("journals") ? List.of(gson.fromJson(section.get("journals"), String[].class)) : List.of();
    }

    public int getActiveAlarmCount() {
        return (int) alarms.stream().filter(alarm -> !alarm.shelved()).count();
    }

    public int getShelvedAlarmCount() {
        return (int) alarms.stream().filter(Alarm::shelved).count();
    }

    public int getHighPriorityAlarmCount() {
        return (int) alarms.stream()
                .filter(alarm -> !alarm.shelved())
                .filter(alarm -> "High".equalsIgnoreCase(alarm.priority()) || "Critical".equalsIgnoreCase(alarm.priority()))
                .count();
    }

    public int getPipelineCount() {
        return pipelines.size();
    }

    public List<String> getAlarmJournalProfiles() {
        return journals;
    }
}
