// Stand-in for the host platform: one client or designer session.
package com.inductiveautomation.ignition.gateway.clientcomm;

public class ClientReqSession {
    private final int scope;
    private final String projectName;
    private final String username;
    private final long createdTime;
    private final long lastAccessedTime;

    public ClientReqSession(int scope, String projectName, String username, long createdTime, long lastAccessedTime) {
        this.scope = scope;
        this.projectName = projectName;
        this.username = username;
        this.createdTime = createdTime;
        this.lastAccessedTime = lastAccessedTime;
    }

    public int getScope() {
        return scope;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getUsername() {
        return username;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }
}
