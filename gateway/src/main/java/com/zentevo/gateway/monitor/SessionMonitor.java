/*
 * Samples the gateway's Vision, designer and Perspective sessions on each collect call and returns
 * a snapshot under the single key "sessions". collect reads the scope filter and row limit from
 * the settings supplier, then fills a fresh SessionCounts through the two collectors, which share
 * one time budget and a per-scope cap. It then folds the totals into instance fields that keep
 * peaks and churn across calls. The auth-pattern and sizing builders read those counts, and the
 * sizing hints also read the peak fields. Session properties are read reflectively, trying several
 * getter names in turn.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class SessionMonitor extends BaseMonitor {

    /**
     * Idle and long-lived cutoffs in milliseconds: 30 minutes is 1,800,000 ms and 24 hours is
     * 86,400,000 ms. A session is flagged when the time since the relevant timestamp is at or
     * above the cutoff.
     */
    private static final long IDLE_THRESHOLD_MS = 30 * 60 * 1000L;
    private static final long LONG_LIVED_THRESHOLD_MS = 24 * 60 * 60 * 1000L;
    /**
     * One 2,000 ms budget covers both collectors in a call, measured from the same start time, so
     * a slow Vision pass leaves less time for Perspective.
     */
    private static final long COLLECTION_BUDGET_MS = 2_000L;
    private final Supplier<AnalysisExportSettingsConfig> settingsSupplier;
    /**
     * Peak fields only grow, through Math.max in updatePeakCounts, and they last for the life of
     * this monitor instance across collect calls.
     */
    private volatile int peakVisionClients;
    private volatile int peakPerspectiveClients;
    private volatile int peakDesignerClients;
    private volatile int peakTotalClients;
    /**
     * lastTotalSessions and lastCollectedAt hold the previous sample. lastCollectedAt stays 0
     * until the first collection, which is how updatePeakCounts skips adding churn for the first
     * sample.
     */
    private volatile int lastTotalSessions;
    private volatile long lastCollectedAt;
    /**
     * Running sum of absolute total changes between consecutive samples, e.g. totals 12, 15, 9
     * give 0, then 3, then 9.
     */
    private volatile long cumulativeChurn;

    public SessionMonitor(GatewayContext context, Supplier<AnalysisExportSettingsConfig> settingsSupplier) {
        super(context);
        // A null supplier falls back to the default settings, so later settingsSupplier.get()
        // calls always have a supplier to call.
        this.settingsSupplier = settingsSupplier != null ? settingsSupplier : () -> AnalysisExportSettingsTypeMeta.DEFAULT;
    }

    @Override
    public String getName() {
        return "sessionMonitor";
    }

    @Override
    public Object collect() {
        // Without a context nothing can be queried, so the all-zero error snapshot is returned and
        // the peak and churn state are left untouched.
        if (context == null) {
            return Map.of("sessions", buildErrorSnapshot("Gateway context is unavailable."));
        }

        long startedAt = System.currentTimeMillis();
        long collectionDeadline = startedAt + COLLECTION_BUDGET_MS;
        Set<String> includedScopes = getIncludedScopes();
        // An empty scope set means every scope; otherwise normalized names select scopes, e.g. ["
        // vision ", "designer"] enables Vision and designer but not Perspective.
        boolean includeAll = includedScopes.isEmpty() || includedScopes.contains("ALL");
        boolean includeVision = includeAll || includedScopes.contains("VISION");
        boolean includePerspective = includeAll || includedScopes.contains("PERSPECTIVE");
        boolean includeDesigner = includeAll || includedScopes.contains("DESIGNER");
        SessionCounts counts = new SessionCounts();
        // The cap applies separately to each scope, through visionSeen and perspectiveSeen.
        int maxSessionsPerScope = getSessionCollectionLimit();
        // Vision and designer sessions come from the same gateway session list, so one pass serves
        // both flags.
        if (includeVision || includeDesigner) {
            collectVisionSessions(counts, includeVision, includeDesigner, startedAt, collectionDeadline, maxSessionsPerScope);
        }
        if (includePerspective) {
            collectPerspectiveSessions(counts, startedAt, collectionDeadline, maxSessionsPerScope);
        }

        int totalDesigners = counts.activeVisionDesigners + counts.activePerspectiveDesigners;
        // totalClients adds every Vision bucket plus Perspective clients and designers; it is the
        // total used for churn, peaks, the idle ratio and sizing hints.
        int totalClients = counts.activeVisionDesigners
            + counts.activeVisionClients
            + counts.activeVisionOthers
            + counts.activePerspectiveClients
            + counts.activePerspectiveDesigners;

        // Peaks must be updated before res is built, because the peak values and buildSizingHints
        // read the fields this call just raised. The previous total is kept for the delta first.
        int previousTotalSessions = lastTotalSessions;
        updatePeakCounts(totalClients, counts.activeVisionClients, counts.activePerspectiveClients, totalDesigners, startedAt);

        Map<String, Object> res = new LinkedHashMap<>();
        res.put("activeVisionDesigners", counts.activeVisionDesigners);
        res.put("activeVisionClients", counts.activeVisionClients);
        res.put("activeVisionOthers", counts.activeVisionOthers);
        res.put("activePerspectiveDesigners", counts.activePerspectiveDesigners);
        res.put("activePerspectiveClients", counts.activePerspectiveClients);
        res.put("sessionsDesigner", totalDesigners);
        res.put("sessionsVision", counts.activeVisionClients);
        res.put("sessionsPerspective", counts.activePerspectiveClients);
        // The "vision" bucket includes Vision designers and others, while "designer" also holds
        // Perspective designers, so Vision designers appear in both buckets.
        res.put("countsByScope", Map.of(
            "vision", counts.activeVisionClients + counts.activeVisionDesigners + counts.activeVisionOthers,
            "perspective", counts.activePerspectiveClients + counts.activePerspectiveDesigners,
            "designer", totalDesigners,
            "total", totalClients
        ));
        res.put("peakCounts", Map.of(
            "visionClients", peakVisionClients,
            "perspectiveClients", peakPerspectiveClients,
            "designerClients", peakDesignerClients,
            "totalClients", peakTotalClients
        ));
        // deltaSinceLastSample compares with the total saved before updatePeakCounts, so the first
        // sample reports the whole total, e.g. 0 then 12 gives 12. By this point lastCollectedAt
        // is already this call's start time.
        res.put("sessionChurn", Map.of(
            "deltaSinceLastSample", Math.abs(totalClients - previousTotalSessions),
            "cumulativeDelta", cumulativeChurn,
            "lastCollectedAt", lastCollectedAt > 0 ? Instant.ofEpochMilli(lastCollectedAt).toString() : null
        ));
        res.put("inactiveIdlePatterns", Map.of(
            "idleSessionsOver30m", counts.idleSessions,
            "longLivedSessionsOver24h", counts.longLivedSessions
        ));
        res.put("perProjectSessionDistribution", toRankedList(counts.projectCounts, "project", "count"));
        res.put("perspectiveDeviceBreakdown", toRankedList(counts.deviceCounts, "device", "count"));
        res.put("perspectiveBrowserBreakdown", toRankedList(counts.browserCounts, "browser", "count"));
        res.put("perspectivePageViewCounts", toRankedList(counts.viewCounts, "view", "count"));
        res.put("concurrentDesignerUsage", totalDesigners);
        res.put("longLivedSessions", counts.longLivedDetails);
        res.put("suspiciousAuthSessionPatterns", buildSuspiciousAuthPatterns(counts, totalClients));
        res.put("sizingAndLicensingHints", buildSizingHints(totalClients, totalDesigners, counts));
        // truncationReason holds the reason from the last collector that stopped early, so a
        // Perspective stop overwrites a Vision one; it is null when nothing was cut.
        res.put("collectionTruncated", counts.truncated);
        res.put("collectionTruncationReason", counts.truncationReason);

        return Map.of("sessions", res);
    }

    /**
     * Walks the gateway session list once and stops with the truncation flag set when the shared
     * deadline passes or visionSeen reaches the cap. Both checks run before a session is handled,
     * so at most maxSessionsPerScope sessions are processed. Scope flags only decide which counter
     * is raised: project, user, idle and long-lived tallies are recorded for every visited
     * session, and visionSeen counts them all. A null session manager leaves counts unchanged.
     */
    @SuppressWarnings("unchecked")
    private void collectVisionSessions(
        SessionCounts counts,
        boolean includeVision,
        boolean includeDesigner,
        long currentTime,
        long collectionDeadline,
        int maxSessionsPerScope
    ) {
        if (context.getGatewaySessionManager() == null) {
            return;
        }

        // findSessions is cast through List<?> so its elements can be viewed as ClientReqSession;
        // the unchecked warning is suppressed on the method.
        List<ClientReqSession> sessions = (List<ClientReqSession>) (List<?>) context.getGatewaySessionManager().findSessions();
        for (ClientReqSession s : sessions) {
            if (System.currentTimeMillis() >= collectionDeadline) {
                counts.truncated = true;
                counts.truncationReason = "vision_collection_timeout";
                return;
            }
            if (counts.visionSeen >= maxSessionsPerScope) {
                counts.truncated = true;
                counts.truncationReason = "vision_collection_session_cap";
                return;
            }
            // scope 2 is counted as designer, 4 as vision client
            int scope = s.getScope();
            if (scope == 2 && includeDesigner) {
                counts.activeVisionDesigners++;
            } else if (scope == 4 && includeVision) {
                counts.activeVisionClients++;
            } else if (includeVision) {
                counts.activeVisionOthers++;
            }

            String projectName = readStringProperty(s, "getProjectName", "getProject");
            if (projectName != null) {
                counts.projectCounts.merge(projectName, 1, Integer::sum);
            }

            String username = readStringProperty(s, "getUsername", "getUserName", "getUser");
            if (username != null && !username.isBlank()) {
                counts.userCounts.merge(username, 1, Integer::sum);
            }

            long lastAccessed = readLongProperty(s, "getLastAccessedTime", "getLastTouched", "getLastActivityTime");
            // A missing timestamp reads as 0 and is skipped, so such sessions never count as idle
            // or long-lived.
            if (lastAccessed > 0 && (currentTime - lastAccessed) >= IDLE_THRESHOLD_MS) {
                counts.idleSessions++;
            }

            long createdAt = readLongProperty(s, "getCreatedTime", "getCreationTime", "getStartTime");
            if (createdAt > 0 && (currentTime - createdAt) >= LONG_LIVED_THRESHOLD_MS) {
                counts.longLivedSessions++;
                // ageHours is the age in ms divided by 3,600,000 and passed to round with 2
                // places, e.g. 90,000,000 ms gives 25.0.
                counts.longLivedDetails.add(Map.of(
                    "scope", "vision",
                    "project", projectName != null ? projectName : "unknown",
                    "ageHours", round((currentTime - createdAt) / 3_600_000.0, 2)
                ));
            }
            counts.visionSeen++;
        }
    }

    /**
     * Reaches the Perspective session list reflectively: the Perspective GatewayHook class is
     * loaded by name and its static get(GatewayContext) returns the hook. getContext,
     * getSessionMonitor and getSessionInfos then lead to the list. Any exception along the way,
     * such as the class being absent, is caught and logged at debug level, and the counts gathered
     * so far are kept. Every visited info counts as one Perspective client.
     */
    @SuppressWarnings("unchecked")
    private void collectPerspectiveSessions(
        SessionCounts counts,
        long currentTime,
        long collectionDeadline,
        int maxSessionsPerScope
    ) {
        try {
            Class<?> perspectiveClass = Class.forName("com.inductiveautomation.perspective.gateway.GatewayHook");
            Object perspectiveHook = perspectiveClass.getMethod("get", GatewayContext.class).invoke(null, context);
            // A null hook means no Perspective hook exists for this context, so nothing is added.
            if (perspectiveHook == null) {
                return;
            }

            Object perspectiveContext = perspectiveClass.getMethod("getContext").invoke(perspectiveHook);
            Object sessionMonitor = perspectiveContext.getClass().getMethod("getSessionMonitor").invoke(perspectiveContext);
            List<Object> infos = (List<Object>) sessionMonitor.getClass().getMethod("getSessionInfos").invoke(sessionMonitor);

            for (Object info : infos) {
                // Same deadline as the Vision pass; break ends the loop and the method returns
                // normally with truncated set.
                if (System.currentTimeMillis() >= collectionDeadline) {
                    counts.truncated = true;
                    counts.truncationReason = "perspective_collection_timeout";
                    break;
                }
                if (counts.perspectiveSeen >= maxSessionsPerScope) {
                    counts.truncated = true;
                    counts.truncationReason = "perspective_collection_session_cap";
                    break;
                }
                counts.activePerspectiveClients++;

                String projectName = readStringProperty(info, "getProjectName", "projectName", "getProject");
                if (projectName != null) {
                    counts.projectCounts.merge(projectName, 1, Integer::sum);
                }

                String browser = readStringProperty(info, "getBrowser", "getBrowserName", "browser");
                if (browser != null) {
                    counts.browserCounts.merge(browser, 1, Integer::sum);
                }

                String deviceType = readStringProperty(info, "getDeviceType", "deviceType", "getDevice");
                if (deviceType != null) {
                    counts.deviceCounts.merge(deviceType, 1, Integer::sum);
                }

                String currentPage = readStringProperty(info, "getCurrentPage", "getPage", "currentPage");
                if (currentPage != null) {
                    counts.viewCounts.merge(currentPage, 1, Integer::sum);
                }

                String username = readStringProperty(info, "getUsername", "username", "getUser");
                if (username != null && !username.isBlank()) {
                    counts.userCounts.merge(username, 1, Integer::sum);
                }

                long lastComm = readLongProperty(info, "getLastComm", "getLastCommunication", "lastComm");
                if (lastComm > 0 && (currentTime - lastComm) >= IDLE_THRESHOLD_MS) {
                    counts.idleSessions++;
                }

                long createdTime = readLongProperty(info, "getCreated", "getCreatedTime", "createdTime");
                if (createdTime > 0 && (currentTime - createdTime) >= LONG_LIVED_THRESHOLD_MS) {
                    counts.longLivedSessions++;
                    counts.longLivedDetails.add(Map.of(
                        "scope", "perspective",
                        "project", projectName != null ? projectName : "unknown",
                        "ageHours", round((currentTime - createdTime) / 3_600_000.0, 2)
                    ));
                }
                counts.perspectiveSeen++;
            }
        } catch (Exception e) {
            logger.debug("Perspective session collection unavailable", e);
        }
    }

    /**
     * Raises each peak to the current value when that value is higher, then records this sample as
     * the baseline for the next one. Churn is added only when a previous sample exists, e.g.
     * totals 12 then 15 add 3.
     */
    private void updatePeakCounts(int totalSessions, int visionClients, int perspectiveClients, int designers, long collectedAt) {
        peakVisionClients = Math.max(peakVisionClients, visionClients);
        peakPerspectiveClients = Math.max(peakPerspectiveClients, perspectiveClients);
        peakDesignerClients = Math.max(peakDesignerClients, designers);
        peakTotalClients = Math.max(peakTotalClients, totalSessions);
        if (lastCollectedAt > 0) {
            cumulativeChurn += Math.abs(totalSessions - lastTotalSessions);
        }
        lastTotalSessions = totalSessions;
        lastCollectedAt = collectedAt;
    }

    /**
     * Findings come from per-user session counts gathered across both scopes, so a user with
     * Vision and Perspective sessions has a single combined entry.
     */
    private List<Map<String, Object>> buildSuspiciousAuthPatterns(SessionCounts counts, int totalSessions) {
        List<Map<String, Object>> findings = new ArrayList<>();
        // Usernames containing "guest" or "anonymous" in any case are summed, and more than 10
        // such sessions, i.e. 11 or more, raise a finding.
        int anonymousSessions = counts.userCounts.entrySet().stream()
            .filter(e -> e.getKey().toLowerCase().contains("guest") || e.getKey().toLowerCase().contains("anonymous"))
            .mapToInt(Map.Entry::getValue)
            .sum();
        if (anonymousSessions > 10) {
            findings.add(Map.of(
                "code", "SESSION_ANONYMOUS_HIGH",
                "summary", "High number of anonymous/guest sessions detected.",
                "count", anonymousSessions
            ));
        }

        // orElse(0) covers the case of no named users; one username on 10 or more sessions
        // triggers the concurrency finding.
        int maxSessionsPerUser = counts.userCounts.values().stream().mapToInt(v -> v).max().orElse(0);
        if (maxSessionsPerUser >= 10) {
            findings.add(Map.of(
                "code", "SESSION_USER_CONCURRENCY_HIGH",
                "summary", "Single user has many concurrent sessions.",
                "maxSessionsByUser", maxSessionsPerUser
            ));
        }
        // The ratio uses the overall total, e.g. 6 idle of 12 gives 0.5 and triggers. The
        // totalSessions > 0 guard keeps a zero total from producing an infinite ratio that would
        // pass the check.
        if (counts.idleSessions > 0 && totalSessions > 0 && (counts.idleSessions * 1.0 / totalSessions) >= 0.5) {
            findings.add(Map.of(
                "code", "SESSION_IDLE_RATIO_HIGH",
                "summary", "A large portion of sessions appear idle.",
                "idleSessions", counts.idleSessions,
                "totalSessions", totalSessions
            ));
        }
        return findings;
    }

    /**
     * Reads the peakTotalClients field rather than a parameter, so it must run after
     * updatePeakCounts. The high-peak case (500 or more) and the low-usage case exclude each
     * other. Low usage needs a peak of at most 10 and a current total of at most 5, e.g. peak 8
     * with 4 current qualifies but peak 8 with 6 does not.
     */
    private List<Map<String, Object>> buildSizingHints(int totalSessions, int designerSessions, SessionCounts counts) {
        List<Map<String, Object>> hints = new ArrayList<>();
        if (peakTotalClients >= 500) {
            hints.add(Map.of(
                "hint", "High peak session load; verify gateway sizing and thread/db pool sizing.",
                "peakTotalSessions", peakTotalClients
            ));
        } else if (peakTotalClients <= 10 && totalSessions <= 5) {
            hints.add(Map.of(
                "hint", "Very low runtime usage; gateway may be oversized for current load.",
                "peakTotalSessions", peakTotalClients
            ));
        }
        if (designerSessions >= 10) {
            hints.add(Map.of(
                "hint", "High concurrent designer usage; verify licensing and design workflow practices.",
                "concurrentDesigners", designerSessions
            ));
        }
        // An empty project map, meaning no visited session exposed a project name, yields a
        // metadata hint.
        if (counts.projectCounts.isEmpty()) {
            hints.add(Map.of("hint", "No project distribution detected; verify session metadata availability."));
        }
        return hints;
    }

    /**
     * Sorts entries by count, highest first, and keeps at most 50, each as a two-key map named by
     * keyName and valueName; e.g. {a=3, b=7} gives [{b,7},{a,3}]. The order of tied counts is not
     * fixed, because HashMap iteration order is unspecified.
     */
    private List<Map<String, Object>> toRankedList(Map<String, Integer> source, String keyName, String valueName) {
        List<Map<String, Object>> out = new ArrayList<>();
        source.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
            .limit(50)
            .forEach(entry -> out.add(Map.of(keyName, entry.getKey(), valueName, entry.getValue())));
        return out;
    }

    /**
     * Tries each getter name in order through invokeGetter and returns the first value whose
     * trimmed text is non-blank. It returns null when no name qualifies, and callers treat that as
     * absent.
     */
    private String readStringProperty(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            Optional<Object> value = invokeGetter(target, methodName);
            if (value.isPresent() && value.get() != null) {
                String str = String.valueOf(value.get()).trim();
                if (!str.isBlank()) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first getter result that is a Number, as a long. Non-numeric results are
     * skipped, and 0 signals absence to callers.
     */
    private long readLongProperty(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            Optional<Object> value = invokeGetter(target, methodName);
            if (value.isPresent() && value.get() instanceof Number n) {
                return n.longValue();
            }
        }
        return 0L;
    }

    /**
     * Returns the configured scope names trimmed and upper-cased, with blanks dropped. A null
     * config, a null list or any exception gives an empty set, which collect reads as all scopes.
     */
    private Set<String> getIncludedScopes() {
        try {
            AnalysisExportSettingsConfig settings = settingsSupplier.get();
            if (settings == null || settings.sessionIncludedScopes() == null) {
                return Set.of();
            }
            Set<String> out = new HashSet<>();
            for (String scope : settings.sessionIncludedScopes()) {
                if (scope == null || scope.isBlank()) {
                    continue;
                }
                out.add(scope.trim().toUpperCase());
            }
            return out;
        } catch (Exception e) {
            return Set.of();
        }
    }

    /**
     * Per-call accumulator, created fresh in each collect and filled by the collectors; unlike the
     * monitor's peak fields, it keeps nothing between calls.
     */
    private static class SessionCounts {
        private int activeVisionDesigners;
        private int activeVisionClients;
        private int activeVisionOthers;
        private int activePerspectiveDesigners;
        private int activePerspectiveClients;
        private int idleSessions;
        private int longLivedSessions;
        private final Map<String, Integer> projectCounts = new HashMap<>();
        private final Map<String, Integer> deviceCounts = new HashMap<>();
        private final Map<String, Integer> browserCounts = new HashMap<>();
        private final Map<String, Integer> viewCounts = new HashMap<>();
        private final Map<String, Integer> userCounts = new HashMap<>();
        private final List<Map<String, Object>> longLivedDetails = new ArrayList<>();
        /**
         * visionSeen and perspectiveSeen count processed sessions for the per-scope cap checks.
         */
        private int visionSeen;
        private int perspectiveSeen;
        private boolean truncated;
        private String truncationReason;
    }

    /**
     * Keeps the keys of a normal snapshot, with zeros and empty lists, plus an error message;
     * collectionTruncated and its reason are not included. The churn map is a LinkedHashMap
     * because Map.of rejects the null lastCollectedAt.
     */
    private Map<String, Object> buildErrorSnapshot(String message) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("activeVisionDesigners", 0);
        res.put("activeVisionClients", 0);
        res.put("activeVisionOthers", 0);
        res.put("activePerspectiveDesigners", 0);
        res.put("activePerspectiveClients", 0);
        res.put("sessionsDesigner", 0);
        res.put("sessionsVision", 0);
        res.put("sessionsPerspective", 0);
        res.put("countsByScope", Map.of("vision", 0, "perspective", 0, "designer", 0, "total", 0));
        res.put("peakCounts", Map.of("visionClients", 0, "perspectiveClients", 0, "designerClients", 0, "totalClients", 0));
        Map<String, Object> churn = new LinkedHashMap<>();
        churn.put("deltaSinceLastSample", 0);
        churn.put("cumulativeDelta", 0);
        churn.put("lastCollectedAt", null);
        res.put("sessionChurn", churn);
        res.put("inactiveIdlePatterns", Map.of("idleSessionsOver30m", 0, "longLivedSessionsOver24h", 0));
        res.put("perProjectSessionDistribution", List.of());
        res.put("perspectiveDeviceBreakdown", List.of());
        res.put("perspectiveBrowserBreakdown", List.of());
        res.put("perspectivePageViewCounts", List.of());
        res.put("concurrentDesignerUsage", 0);
        res.put("longLivedSessions", List.of());
        res.put("suspiciousAuthSessionPatterns", List.of());
        res.put("sizingAndLicensingHints", List.of());
        res.put("error", message);
        return res;
    }

    /**
     * Scales the configured sessionMaxRows by 20 and clamps the result to 50..10,000, e.g. 100
     * gives 2,000, 1 gives 50 and 1,000 gives 10,000. A failing supplier or a null config falls
     * back to the default settings.
     */
    private int getSessionCollectionLimit() {
        AnalysisExportSettingsConfig settings = null;
        try {
            settings = settingsSupplier.get();
        } catch (Exception ignored) {
            // keep default fallback below
        }
        int sessionMaxRows = settings != null
            ? settings.sessionMaxRows()
            : AnalysisExportSettingsTypeMeta.DEFAULT.sessionMaxRows();
        return Math.max(50, Math.min(10_000, sessionMaxRows * 20));
    }
}
