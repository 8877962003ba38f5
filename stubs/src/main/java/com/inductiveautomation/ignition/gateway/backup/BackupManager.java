// Stand-in for the host platform: the backup runs of the fixture's "backup" section. Run times are given
// in minutes before the fixture is loaded.
package com.inductiveautomation.ignition.gateway.backup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class BackupManager {
    private record Run(long minutesAgo, String status) {
    }

    private final Instant loadedAt = Instant.now();
    private final List<Run> runs;
    private final boolean inProgress;

    public BackupManager(JsonObject fixture) {
        JsonObject section = fixture.has("backup") ? fixture.getAsJsonObject("backup") : new JsonObject();
        runs = section.has("runs") ? List.of(new Gson().fromJson(section.get("runs"), Run[].class)) : List.of();
        inProgress = section.has("inProgress") && section.get("inProgress").getAsBoolean();
    }

    private Optional<Run> lastRun() {
        return runs.stream().min(Comparator.comparingLong(Run::minutesAgo));
    }

    public Instant getLastBackupTime() {
        return lastRun().map(run -> loadedAt.minusSeconds(run.minutesAgo() * 60)).orElse(null);
    }

    public String getLastBackupStatus() {
        return lastRun().map(Run::status).orElse(null);
    }

    public boolean isBackupInProgress() {
        return inProgress;
    }
}
