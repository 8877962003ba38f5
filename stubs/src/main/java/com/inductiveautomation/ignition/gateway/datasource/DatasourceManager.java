// Stand-in for the host platform: the database connections of the fixture's "datasources" section.
package com.inductiveautomation.ignition.gateway.datasource;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class DatasourceManager {
    private final List<Datasource> datasources;

    public DatasourceManager(JsonObject fixture) {
        datasources = fixture.has("datasources")
                ? List.of(new Gson().fromJson(fixture.get("datasources"), Datasource[].class))
                : List.of();
    }

    public List<Datasource> getDatasources() {
        return datasources;
    }
}
