// Stand-in for the host platform: an audit profile holding its records in memory.
package com.inductiveautomation.ignition.gateway.audit;

import com.inductiveautomation.ignition.common.audit.AuditRecord;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public class AuditProfile {
    private final String name;
    private final List<AuditRecord> records;

    public AuditProfile(String name, List<AuditRecord> records) {
        this.name = name;
        this.records = records;
    }

    public String getName() {
        return name;
    }

    /**
     * Every non-null argument narrows the result; newest records first, at most limit of them.
     */
    public List<AuditRecord> query(String actor, String actorHost, String action, String target, String value,
            Date start, Date end, Integer limit) {
        Stream<AuditRecord> matches = records.stream()
                .filter(r -> actor == null || actor.equals(r.getActor()))
                .filter(r -> action == null || action.equals(r.getAction()))
                .filter(r -> target == null || target.equals(r.getTarget()))
                .filter(r -> start == null || !r.getTimestamp().before(start))
                .filter(r -> end == null || !r.getTimestamp().after(end))
                .sorted(Comparator.comparing(AuditRecord::getTimestamp).reversed());
        return (limit == null ? matches : matches.limit(limit)).toList();
    }
}
