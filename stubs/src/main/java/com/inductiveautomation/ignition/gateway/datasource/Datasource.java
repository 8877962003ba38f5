// Stand-in for the host platform: a database connection with its pool figures.
package com.inductiveautomation.ignition.gateway.datasource;

public class Datasource {
    private String name;
    private String databaseName;
    private String status;
    private int activeConnections;
    private int maxConnections;
    private double queriesPerSecond;

    public String getName() {
        return name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getStatus() {
        return status;
    }

    public int getActiveConnections() {
        return activeConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public double getQueriesPerSecond() {
        return queriesPerSecond;
    }
}
