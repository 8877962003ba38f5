// Stand-in for the host platform: one gateway event script of a project, with its last run time.
package com.inductiveautomation.ignition.common.script;

import com.google.gson.annotations.SerializedName;

public class ProjectScriptDiagnostic {
    public enum DiagnosticType {
        STARTUP, SHUTDOWN, UPDATE, TIMER, TAG_CHANGE, MESSAGE_HANDLER, SCHEDULE
    }

    private DiagnosticType type;
    private String name;
    private long durationMs;
    @SerializedName("source")
    private String details;

    public DiagnosticType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getDetails() {
        return details;
    }
}
