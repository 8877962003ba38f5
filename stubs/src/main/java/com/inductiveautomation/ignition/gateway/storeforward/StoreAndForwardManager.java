// Stand-in for the host platform: store-and-forward engines from the fixture's "storeForward" section;
// each figure is the sum over the engines.
package com.inductiveautomation.ignition.gateway.storeforward;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.ToLongFunction;

public class StoreAndForwardManager {
    private record Engine(String name, long quarantined, long backlog, long pending, long transmissionErrors) {
    }

    private final List<Engine> engines;

    public StoreAndForwardManager(JsonObject fixture) {
        JsonObject section = fixture.has("storeForward") ? fixture.getAsJsonObject("storeForward") : new JsonObject();
        engines = section.has("engines")
                ? List.of(new Gson().fromJson(section.get("engines"), Engine[].class))
                : List.of();
    }

    private long sum(ToLongFunction<Engine> figure) {
        return engines.stream().mapToLong(figure).sum();
    }

    public long getQuarantineCount() {
        return sum(Engine::quarantined);
    }

    public long getBacklogCount() {
        return sum(Engine::backlog);
    }

    public long getTransmissionErrorCount() {
        return sum(Engine::transmissionErrors);
    }

    public long getPendingRecords() {
        return sum(Engine::pending);
    }
}
