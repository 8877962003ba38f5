// Stand-in for the host platform: one audit log entry.
package com.inductiveautomation.ignition.common.audit;

import java.util.Date;

public class AuditRecord {
    private final String actor;
    private final String action;
    private final String target;
    private final Date timestamp;

    public AuditRecord(String actor, String action, String target, Date timestamp) {
        this.actor = actor;
        this.action = action;
        this.target = target;
        this.timestamp = timestamp;
    }

    public String getActor() {
        return actor;
    }

    public String getAction() {
        return action;
    }

    public String getTarget() {
        return target;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
