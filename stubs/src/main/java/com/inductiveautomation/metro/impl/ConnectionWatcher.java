// Stand-in for the host platform: one gateway network connection.
package com.inductiveautomation.metro.impl;

public class ConnectionWatcher {
    private String remoteId;
    private String state;
    private String address;

    public String getRemoteId() {
        return remoteId;
    }

    public String getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }
}
