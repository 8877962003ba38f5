/*
 * Runs a chosen set of monitors in parallel on a private thread pool and turns their results into
 * one payload of per-monitor status, an inventory keyed by category, and an analysis of findings
 * and a health score. The public build methods all go through build. It filters the requested keys
 * and calls runMonitors. It then files each successful monitor's section after gathering and
 * pruning, adds KPI threshold, custom rule and comparison results, and times the run for
 * telemetry. A payload built with remember set replaces latestPayload, which getPayload and
 * healthSummary read. Export methods serialize a payload as JSON or as a zip of CSV files and bump
 * their counters.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.zentevo.common.GatewayAnalyzerConstants;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.monitor.AlarmMonitor;
import com.zentevo.gateway.monitor.AuditMonitor;
import com.zentevo.gateway.monitor.DatabaseMonitor;
import com.zentevo.gateway.monitor.Monitor;
import com.zentevo.gateway.monitor.NetworkMonitor;
import com.zentevo.gateway.monitor.ProjectMonitor;
import com.zentevo.gateway.monitor.RedundancyMonitor;
import com.zentevo.gateway.monitor.ResourceMonitor;
import com.zentevo.gateway.monitor.ScriptMonitor;
import com.zentevo.gateway.monitor.SecurityMonitor;
import com.zentevo.gateway.monitor.SessionMonitor;
import com.zentevo.gateway.monitor.StoreForwardMonitor;
import com.zentevo.gateway.monitor.SystemMonitor;
import com.zentevo.gateway.monitor.TagMonitor;
import com.zentevo.gateway.monitor.UserMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the monitors and turns their results into the analysis payload: per-monitor status, the
 * inventory by category, and findings with a health score.
 */
public class AnalysisPackageService {
    /**
     * Written into every payload as schemaVersion.
     */
    private static final String SCHEMA_VERSION = "1.0";
    /**
     * Bound of the pool's work queue; a submission that finds every thread busy and this many
     * tasks waiting is rejected, and that monitor is reported as busy.
     */
    private static final int QUEUE_CAPACITY = 64;
    /**
     * How many recent export durations telemetry keeps for its count, minimum, maximum and
     * average.
     */
    private static final int RECENT_EXPORTS = 20;
    /**
     * Where each monitor already reports findings, relative to its own section.
     */
    private static final Map<String, String> MONITOR_FINDING_PATHS = Map.of(
            "securityMonitor", "findings",
            "systemMonitor", "environmentFindings",
            "sessionMonitor", "sessions.suspiciousAuthSessionPatterns");

    /**
     * The selection a payload is built for: monitor keys and whether the gateway snapshot goes in.
     */
    public record Options(Set<String> includedMonitors, boolean includeGatewaySnapshot) {
    }

    /**
     * Outcome of one monitor: value is set only when status is "ok"; otherwise status is "error"
     * or "timeout" and error holds the message. durationMs is the measured time, the timeout for a
     * timeout, or 0.
     */
    private record Run(Object value, long durationMs, String status, String error) {
    }

    private final GatewayContext context;
    private final AnalysisExportSettingsConfig settings;
    /**
     * Keyed by each monitor's getName in list order, which getMonitorNames returns; a duplicate
     * name overwrites the earlier monitor but keeps its slot.
     */
    private final Map<String, Monitor> monitors = new LinkedHashMap<>();
    private final ThreadPoolExecutor executor;
    private final AtomicLong exportSuccessCount = new AtomicLong();
    private final AtomicLong exportFailureCount = new AtomicLong();
    private final AtomicLong jsonExportCount = new AtomicLong();
    private final AtomicLong csvZipExportCount = new AtomicLong();
    private final RollingAverage recentDurationAverage = new RollingAverage(RECENT_EXPORTS);
    /**
     * Changed together with recentDurationAverage under this deque's lock, so telemetry reads one
     * consistent window.
     */
    private final Deque<Long> recentDurations = new ArrayDeque<>();
    /**
     * volatile so a payload published by one build thread is seen whole by readers on other
     * threads; starts empty so healthSummary works before any build.
     */
    private volatile Map<String, Object> latestPayload = Map.of();

    /**
     * The keys in defaultOptions must equal these monitors' getName values, because build silently
     * drops any key with no registered monitor.
     */
    public AnalysisPackageService(GatewayContext context, AnalysisExportSettingsConfig settings) {
        this(context, settings, List.of(
                new DatabaseMonitor(context, settings),
                new ResourceMonitor(context),
                new ScriptMonitor(context, settings),
                new SessionMonitor(context, () -> settings),
                new SystemMonitor(context),
                new TagMonitor(context, () -> settings),
                new UserMonitor(context),
                new SecurityMonitor(context),
                new AlarmMonitor(context),
                new AuditMonitor(context),
                new ProjectMonitor(context),
                new RedundancyMonitor(context),
                new NetworkMonitor(context),
                new StoreForwardMonitor(context)));
    }

    /**
     * Takes any monitor list; the public constructor passes the fixed set of fourteen.
     */
    AnalysisPackageService(GatewayContext context, AnalysisExportSettingsConfig settings, List<Monitor> monitorList) {
        this.context = context;
        this.settings = settings;
        for (Monitor monitor : monitorList) {
            monitors.put(monitor.getName(), monitor);
        }
        // One thread per monitor, so a single analysis runs them all at once and each waits only
        // for its own timeout.
        int poolSize = Math.max(1, monitors.size());
        AtomicInteger threadNumber = new AtomicInteger();
        // Core size equals maximum, so the pool never grows past poolSize; extra tasks wait in the
        // bounded queue, and once that is full submit throws RejectedExecutionException.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_CAPACITY), runnable -> {
                    // Daemon threads, so an idle or stuck monitor thread never keeps the JVM
                    // alive.
                    Thread thread = new Thread(runnable, "gateway-analyzer-monitor-" + threadNumber.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        // Even core threads end after 60 idle seconds, so the gateway holds no monitor threads
        // between analyses.
        executor.allowCoreThreadTimeOut(true);
    }

    public List<String> getMonitorNames() {
        return List.copyOf(monitors.keySet());
    }

    /**
     * Builds the selection from the settings flags in a fixed order. With only includeTagMonitor
     * and includeUserMonitor on, includedMonitors is [tagMonitor, userMonitor].
     */
    public Options defaultOptions() {
        Map<String, Boolean> flags = new LinkedHashMap<>();
        flags.put("databaseMonitor", settings.includeDatabaseMonitor());
        flags.put("resourceMonitor", settings.includeResourceMonitor());
        flags.put("scriptMonitor", settings.includeScriptMonitor());
        flags.put("sessionMonitor", settings.includeSessionMonitor());
        flags.put("systemMonitor", settings.includeSystemMonitor());
        flags.put("tagMonitor", settings.includeTagMonitor());
        flags.put("userMonitor", settings.includeUserMonitor());
        flags.put("securityMonitor", settings.includeSecurityMonitor());
        flags.put("alarmMonitor", settings.includeAlarmMonitor());
        flags.put("auditMonitor", settings.includeAuditMonitor());
        flags.put("projectMonitor", settings.includeProjectMonitor());
        flags.put("redundancyMonitor", settings.includeRedundancyMonitor());
        flags.put("networkMonitor", settings.includeNetworkMonitor());
        flags.put("storeForwardMonitor", settings.includeStoreForwardMonitor());
        Set<String> included = new LinkedHashSet<>();
        flags.forEach((key, on) -> {
            if (on) {
                included.add(key);
            }
        });
        return new Options(included, settings.includeGatewaySnapshot());
    }

    /**
     * With remember false the payload is only returned and latestPayload stays as it was; no
     * comparison or custom rules are applied.
     */
    public Map<String, Object> buildPayload(GatewayAnalyzerSnapshot snapshot, Options options, boolean remember) {
        return build(snapshot, options.includedMonitors(), options.includeGatewaySnapshot(), null, null, remember);
    }

    /**
     * Always remembered, so each call becomes the latestPayload that healthSummary reads.
     */
    public Map<String, Object> buildAnalysis(GatewayAnalyzerSnapshot snapshot,
                                             Collection<String> includedMonitors,
                                             boolean includeGatewaySnapshot,
                                             Map<String, Object> previousPayload,
                                             Map<String, Object> customRules) {
        return build(snapshot, includedMonitors, includeGatewaySnapshot, previousPayload, customRules, true);
    }

    /**
     * Remembers the full payload; only the returned value is replaced by the trial report when
     * trial mode is detected.
     */
    public Map<String, Object> buildPackage(GatewayAnalyzerSnapshot snapshot) {
        Map<String, Object> payload = buildPayload(snapshot, defaultOptions(), true);
        return TrialModeDetector.isTrialMode(context) ? TrialModeRedactor.buildTrialReport(payload, this) : payload;
    }

    /**
     * The JSON counter moves only after serialization returns; a failure inside build counts
     * toward exportFailureCount instead.
     */
    public String buildPackageText(GatewayAnalyzerSnapshot snapshot) {
        String json = JsonUtils.toJsonString(buildPackage(snapshot));
        jsonExportCount.incrementAndGet();
        return json;
    }

    /**
     * Nests the analysis under "analysis", a wrapper shape that compare unwraps when it is given
     * back as a previous payload.
     */
    public String exportJson(GatewayAnalyzerSnapshot snapshot, Collection<String> includedMonitors, boolean includeGatewaySnapshot) {
        Map<String, Object> wrapper = new LinkedHashMap<>();
        wrapper.put("analysis", buildAnalysis(snapshot, includedMonitors, includeGatewaySnapshot, null, null));
        String json = JsonUtils.toJsonString(wrapper);
        jsonExportCount.incrementAndGet();
        return json;
    }

    /**
     * csvZipExportCount is incremented inside buildCsvZip, so direct calls to that method count
     * too.
     */
    public byte[] exportCsvZip(GatewayAnalyzerSnapshot snapshot, Collection<String> includedMonitors, boolean includeGatewaySnapshot) {
        return buildCsvZip(buildAnalysis(snapshot, includedMonitors, includeGatewaySnapshot, null, null));
    }

    /**
     * The latest remembered payload, or an empty map before any.
     */
    public Map<String, Object> getPayload() {
        return latestPayload;
    }

    /**
     * Recomputes everything from the remembered findings; before any remembered build there are
     * none, giving a score of 100 and counts of 0.
     */
    public Map<String, Object> healthSummary() {
        List<Map<String, Object>> findings = mapList(asMap(latestPayload.get("analysis")).get("findings"));
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("overallHealthScore", healthScore(findings));
        summary.put("findingsTotal", findings.size());
        summary.put("critical", countSeverity(findings, "critical"));
        summary.put("warning", countSeverity(findings, "warning"));
        summary.put("info", countSeverity(findings, "info"));
        return summary;
    }

    /**
     * Counters are read one by one without a common lock, so they can reflect slightly different
     * moments; only the duration window is read under its lock.
     */
    public Map<String, Object> telemetry() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("exportSuccessCount", exportSuccessCount.get());
        out.put("exportFailureCount", exportFailureCount.get());
        out.put("jsonExportCount", jsonExportCount.get());
        out.put("csvZipExportCount", csvZipExportCount.get());
        synchronized (recentDurations) {
            out.put("recentExportCount", recentDurations.size());
            out.put("averageDurationMs", recentDurationAverage.average());
            out.put("minDurationMs", recentDurations.stream().min(Long::compare).orElse(null));
            out.put("maxDurationMs", recentDurations.stream().max(Long::compare).orElse(null));
        }
        out.put("analysisExecutorPoolSize", executor.getPoolSize());
        out.put("analysisExecutorActiveCount", executor.getActiveCount());
        out.put("analysisExecutorQueueSize", executor.getQueue().size());
        out.put("analysisExecutorQueueRemainingCapacity", executor.getQueue().remainingCapacity());
        out.put("analysisExecutorCompletedTaskCount", executor.getCompletedTaskCount());
        return out;
    }

    /**
     * shutdownNow interrupts running monitors; later builds still complete, but every submission
     * is rejected, so every monitor is reported as busy.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * monitors.csv (one row a monitor), findings.csv, and one <category>.csv per inventory section
     * holding its leaves as path,value rows.
     */
    public byte[] buildCsvZip(Map<String, Object> payload) {
        // A null payload still yields monitors.csv and findings.csv holding only their header
        // rows.
        Map<String, Object> source = payload != null ? payload : Map.of();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream must be closed before toByteArray, since closing writes the archive's
        // central directory.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            StringBuilder monitorRows = new StringBuilder("monitor,status,durationMs,warningCount,recordCount,error\n");
            for (Map.Entry<String, Object> entry : asMap(source.get("monitors")).entrySet()) {
                Map<String, Object> monitor = asMap(entry.getValue());
                appendRow(monitorRows, entry.getKey(), monitor.get("status"), monitor.get("durationMs"),
                        monitor.get("warningCount"), monitor.get("recordCount"), monitor.get("error"));
            }
            writeEntry(zip, "monitors.csv", monitorRows);

            StringBuilder findingRows = new StringBuilder("severity,category,monitor,code,summary,source\n");
            for (Map<String, Object> finding : mapList(asMap(source.get("analysis")).get("findings"))) {
                appendRow(findingRows, finding.get("severity"), finding.get("category"), finding.get("monitor"),
                        finding.get("code"), finding.get("summary"), finding.get("source"));
            }
            writeEntry(zip, "findings.csv", findingRows);

            for (Map.Entry<String, Object> section : asMap(source.get("inventory")).entrySet()) {
                Map<String, Object> leaves = new LinkedHashMap<>();
                collectLeaves("", section.getValue(), leaves);
                StringBuilder rows = new StringBuilder("path,value\n");
                leaves.forEach((path, value) -> appendRow(rows, path, value));
                // Characters other than letters, digits, underscore and hyphen become underscores,
                // so "store forward" is written as store_forward.csv; two categories mapping to
                // one name make putNextEntry throw, surfacing as IllegalStateException.
                writeEntry(zip, section.getKey().replaceAll("[^A-Za-z0-9_-]", "_") + ".csv", rows);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to build the CSV zip.", e);
        }
        csvZipExportCount.incrementAndGet();
        return bytes.toByteArray();
    }

    private Map<String, Object> build(GatewayAnalyzerSnapshot snapshot,
                                      Collection<String> requested,
                                      boolean includeGatewaySnapshot,
                                      Map<String, Object> previousPayload,
                                      Map<String, Object> customRules,
                                      boolean remember) {
        long started = System.nanoTime();
        try {
            // Unknown keys are dropped and duplicates kept once, in request order; a null
            // collection runs nothing and gives empty monitors and inventory.
            List<String> keys = requested == null ? List.of()
                    : requested.stream().filter(monitors::containsKey).distinct().toList();
            Map<String, Run> runs = runMonitors(keys);

            Map<String, Object> inventory = new LinkedHashMap<>();
            List<Map<String, Object>> findings = new ArrayList<>();
            for (Map.Entry<String, Run> entry : runs.entrySet()) {
                String key = entry.getKey();
                Run run = entry.getValue();
                String category = categoryOf(key);
                // A failed or timed-out monitor gets no inventory section, only a warning coded
                // MONITOR_ERROR or MONITOR_TIMEOUT whose source points at its monitors entry.
                if (!"ok".equals(run.status())) {
                    findings.add(finding("warning", category, key, "MONITOR_" + run.status().toUpperCase(Locale.ROOT),
                            key + ": " + run.error(), "monitors." + key));
                    continue;
                }
                Object section = TrialModeRedactor.deepCopyValue(run.value());
                // Findings are read before removeExcludedFields runs, so excluding a finding list
                // does not drop its findings from the analysis.
                gatherMonitorFindings(key, category, section, findings);
                removeExcludedFields(key, section);
                // The category drops the Monitor suffix, so tagMonitor's section is stored under
                // "tag".
                inventory.put(category, section);
            }
            // Added before thresholds and custom rules are checked, so their paths may start with
            // "gateway".
            if (includeGatewaySnapshot && snapshot != null) {
                inventory.put("gateway", snapshot.toMap());
            }
            // Runs after every section is in place and before scoring, so threshold warnings lower
            // the score.
            checkKpiThresholds(inventory, findings);

            Map<String, Object> analysis = new LinkedHashMap<>();
            analysis.put("findings", findings);
            // Custom rules are evaluated before the score because a matched rule adds a finding;
            // the comparison comes after and uses the final score.
            Map<String, Object> rulesEvaluation = customRules != null ? evaluateCustomRules(customRules, inventory, findings) : null;
            int score = healthScore(findings);
            analysis.put("overallHealthScore", score);
            if (rulesEvaluation != null) {
                analysis.put("customRulesEvaluation", rulesEvaluation);
            }
            if (previousPayload != null) {
                analysis.put("comparison", compare(previousPayload, score, findings));
            }

            Map<String, Object> monitorStatus = new LinkedHashMap<>();
            for (Map.Entry<String, Run> entry : runs.entrySet()) {
                String key = entry.getKey();
                Run run = entry.getValue();
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("status", run.status());
                status.put("durationMs", run.durationMs());
                // Counts findings of any severity tagged with this monitor, including threshold
                // and custom rule findings tied to its category.
                status.put("warningCount", (int) findings.stream().filter(f -> key.equals(f.get("monitor"))).count());
                Map<String, Object> leaves = new LinkedHashMap<>();
                // recordCount is the number of leaf values left in the monitor's section after
                // pruning; a failed monitor has no section and gets 0.
                collectLeaves("", inventory.get(categoryOf(key)), leaves);
                status.put("recordCount", leaves.size());
                status.put("error", run.error());
                monitorStatus.put(key, status);
            }

            Map<String, Object> payload = new LinkedHashMap<>();
            // ISO-8601 UTC text; a later comparison reports it as previousGeneratedAt.
            payload.put("generatedAt", Instant.now().toString());
            payload.put("schemaVersion", SCHEMA_VERSION);
            payload.put("moduleVersion", moduleVersion());
            payload.put("gatewayVersion", gatewayVersion());
            payload.put("monitors", monitorStatus);
            payload.put("inventory", inventory);
            payload.put("analysis", analysis);
            if (remember) {
                latestPayload = payload;
            }
            // Only a build that reaches this point counts as a success; any RuntimeException
            // before it is counted as a failure and rethrown.
            recordExport(started);
            return payload;
        } catch (RuntimeException e) {
            exportFailureCount.incrementAndGet();
            throw e;
        }
    }

    /**
     * Every monitor is submitted before any is awaited; each gets monitorTimeoutMs from the start.
     */
    private Map<String, Run> runMonitors(List<String> keys) {
        // A timeout of 0 or less becomes 1 ms. With 5000 ms, if the first wait takes 3000 ms the
        // next future is awaited at most about 2000 ms more, its total since submission still near
        // 5000 ms.
        long timeoutMs = Math.max(1, settings.monitorTimeoutMs());
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        Map<String, Future<Run>> futures = new LinkedHashMap<>();
        Map<String, Run> runs = new LinkedHashMap<>();
        for (String key : keys) {
            Monitor monitor = monitors.get(key);
            try {
                futures.put(key, executor.submit(() -> collect(monitor)));
            } catch (RejectedExecutionException e) {
                // A null future marks a rejected submission, so the second loop still reports that
                // monitor in request order.
                futures.put(key, null);
            }
        }
        for (Map.Entry<String, Future<Run>> entry : futures.entrySet()) {
            Future<Run> future = entry.getValue();
            if (future == null) {
                runs.put(entry.getKey(), new Run(null, 0, "error", "The monitor executor is busy."));
                continue;
            }
            try {
                // The remaining wait is clamped at 0, so a monitor past the deadline is taken only
                // if it has already finished.
                runs.put(entry.getKey(), future.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker and the result is discarded; the recorded
                // duration is the timeout, not the real time spent.
                future.cancel(true);
                runs.put(entry.getKey(), new Run(null, timeoutMs, "timeout", "Timed out after " + timeoutMs + " ms."));
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so later waits on monitors still running fail the
                // same way instead of blocking.
                Thread.currentThread().interrupt();
                future.cancel(true);
                runs.put(entry.getKey(), new Run(null, 0, "error", "Interrupted."));
            } catch (Exception e) {
                // Any other failure of the wait becomes an error run carrying messageOf's text.
                runs.put(entry.getKey(), new Run(null, 0, "error", messageOf(e)));
            }
        }
        return runs;
    }

    /**
     * Catches the monitor's exceptions itself, so a failing monitor yields an error Run with its
     * elapsed time; Errors are not caught and reach future.get as an ExecutionException.
     */
    private static Run collect(Monitor monitor) {
        long started = System.nanoTime();
        try {
            Object value = monitor.collect();
            return new Run(value, elapsedMs(started), "ok", null);
        } catch (Exception e) {
            return new Run(null, elapsedMs(started), "error", messageOf(e));
        }
    }

    /**
     * Copies each item of a monitor's own finding lists into the shared list. A missing severity
     * becomes "warning", and severities are lower-cased so "CRITICAL" still counts in the score.
     * For sessionMonitor the source reads "session.sessions.suspiciousAuthSessionPatterns".
     */
    private void gatherMonitorFindings(String key, String category, Object section, List<Map<String, Object>> findings) {
        String path = MONITOR_FINDING_PATHS.get(key);
        if (path == null) {
            return;
        }
        for (Object list : resolve(section, path)) {
            for (Map<String, Object> item : mapList(list)) {
                Object severity = item.get("severity");
                findings.add(finding(severity != null ? String.valueOf(severity).toLowerCase(Locale.ROOT) : "warning",
                        category, key, stringOrNull(item.get("code")), stringOrNull(item.get("summary")),
                        category + "." + path));
            }
        }
    }

    /**
     * Entries read "<monitorKey>.<field>[.<deeper>]"; a path crossing a list removes the field
     * from every item.
     */
    private void removeExcludedFields(String key, Object section) {
        // Null means nothing is excluded.
        List<String> excluded = settings.excludedMonitorFields();
        if (excluded == null) {
            return;
        }
        for (String entry : excluded) {
            // Matching on the key plus a dot keeps an entry for one monitor from applying to
            // another whose key merely shares its start.
            if (entry != null && entry.startsWith(key + ".")) {
                // For "tagMonitor.providers.config" the segments are providers and config, so
                // config is removed from providers, or from each of its items when providers is a
                // list.
                removePath(section, entry.substring(key.length() + 1).split("\\."), 0);
            }
        }
    }

    /**
     * Lists are crossed without using a segment; a missing key, or a leaf met before the last
     * segment, ends the walk with no change.
     */
    private static void removePath(Object node, String[] segments, int index) {
        if (node instanceof Collection<?> list) {
            for (Object item : list) {
                removePath(item, segments, index);
            }
        } else if (node instanceof Map<?, ?> map) {
            if (index == segments.length - 1) {
                map.remove(segments[index]);
            } else {
                removePath(map.get(segments[index]), segments, index + 1);
            }
        }
    }

    /**
     * One warning per threshold whose inventory value is above its limit; a path crossing a list
     * checks every item and reports the highest value.
     */
    private void checkKpiThresholds(Map<String, Object> inventory, List<Map<String, Object>> findings) {
        Map<String, Double> thresholds = settings.kpiThresholds();
        if (thresholds == null) {
            return;
        }
        for (Map.Entry<String, Double> threshold : thresholds.entrySet()) {
            String path = threshold.getKey();
            Double limit = threshold.getValue();
            if (limit == null) {
                continue;
            }
            Double highest = null;
            for (Object value : resolve(inventory, path)) {
                Double number = toNumber(value);
                // Only values strictly above the limit count, and numeric text counts too. With
                // limit 80 and values 75, 91 and 85, the warning reports 91.
                if (number != null && number > limit && (highest == null || number > highest)) {
                    highest = number;
                }
            }
            if (highest != null) {
                // The first segment is the category; the finding names "<category>Monitor" only
                // when such a monitor is registered, otherwise its monitor is null.
                String category = path.split("\\.")[0];
                findings.add(finding("warning", category, monitorForCategory(category), "KPI_THRESHOLD_EXCEEDED",
                        path + " is " + highest + ", above its limit of " + limit + ".", path));
            }
        }
    }

    /**
     * Reads the "rules" list of maps and records every rule in the result, matched or not. A rule
     * without an id is named "rule-<n>", counting from 1.
     */
    private Map<String, Object> evaluateCustomRules(Map<String, Object> customRules,
                                                    Map<String, Object> inventory,
                                                    List<Map<String, Object>> findings) {
        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, Object>> rules = mapList(customRules.get("rules"));
        for (int i = 0; i < rules.size(); i++) {
            Map<String, Object> rule = rules.get(i);
            String id = rule.get("id") != null ? String.valueOf(rule.get("id")) : "rule-" + (i + 1);
            String path = rule.get("path") != null ? String.valueOf(rule.get("path")) : "";
            String operator = rule.get("operator") != null ? String.valueOf(rule.get("operator")).trim() : "";
            Object expected = rule.get("value");
            // An empty path finds nothing, so such a rule can never match.
            List<Object> found = path.isEmpty() ? List.of() : resolve(inventory, path);
            // One matching value is enough, so over a list a single item can trigger the rule.
            boolean matched = found.stream().anyMatch(value -> matches(value, operator, expected));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", id);
            result.put("path", path);
            result.put("operator", operator);
            result.put("value", expected);
            result.put("matched", matched);
            // Nothing found gives null, one value is stored bare and several as a list, so readers
            // must handle all three shapes.
            result.put("found", found.isEmpty() ? null : found.size() == 1 ? found.get(0) : found);
            results.add(result);
            if (matched) {
                String category = path.split("\\.")[0];
                Object severity = rule.get("severity");
                Object summary = rule.get("summary");
                findings.add(finding(severity != null ? String.valueOf(severity).toLowerCase(Locale.ROOT) : "warning",
                        category, monitorForCategory(category), "CUSTOM_RULE_" + id,
                        summary != null ? String.valueOf(summary) : "Custom rule " + id + " matched: " + path + " " + operator + " " + expected + ".",
                        path));
            }
        }
        Map<String, Object> evaluation = new LinkedHashMap<>();
        evaluation.put("rules", results);
        evaluation.put("matchedCount", (int) results.stream().filter(r -> Boolean.TRUE.equals(r.get("matched"))).count());
        return evaluation;
    }

    /**
     * Numbers (or numeric text) compare by value; otherwise only == and != apply, on the text.
     */
    private static boolean matches(Object actual, String operator, Object expected) {
        // A null on either side never matches, not even for !=.
        if (actual == null || expected == null) {
            return false;
        }
        Double left = toNumber(actual);
        Double right = toNumber(expected);
        // Numeric text compares by value: actual 91 with ">" and expected "80" matches.
        if (left != null && right != null) {
            int order = Double.compare(left, right);
            return switch (operator) {
                case ">" -> order > 0;
                case ">=" -> order >= 0;
                case "<" -> order < 0;
                case "<=" -> order <= 0;
                case "==" -> order == 0;
                case "!=" -> order != 0;
                default -> false;
            };
        }
        // Reached when either side is not numeric; ordering operators then never match.
        boolean equal = String.valueOf(actual).equals(String.valueOf(expected));
        return switch (operator) {
            case "==" -> equal;
            case "!=" -> !equal;
            default -> false;
        };
    }

    /**
     * previous may be a payload, or an exported wrapper holding one under "analysis".
     */
    private static Map<String, Object> compare(Map<String, Object> previous, int score, List<Map<String, Object>> findings) {
        Map<String, Object> previousPayload = previous;
        // Unwraps at most twice, stepping in while "analysis" holds neither findings nor a score.
        // The exportJson wrapper steps once onto the payload, whose own "analysis" then stops the
        // loop.
        for (int depth = 0; depth < 2; depth++) {
            Map<String, Object> inner = asMap(previousPayload.get("analysis"));
            if (inner.isEmpty() || inner.containsKey("findings") || inner.containsKey("overallHealthScore")) {
                break;
            }
            previousPayload = inner;
        }
        Map<String, Object> previousAnalysis = asMap(previousPayload.get("analysis"));
        // A previous payload without a score leaves healthScoreChange null.
        Double previousScore = toNumber(previousAnalysis.get("overallHealthScore"));
        Set<String> previousCodes = codes(mapList(previousAnalysis.get("findings")));
        Set<String> currentCodes = codes(findings);
        // Codes compare as sets, so a code present in both runs is neither new nor resolved even
        // if its count changed. Previous {A, B} and current {B, C} give new [C] and resolved [A].
        List<String> newCodes = currentCodes.stream().filter(code -> !previousCodes.contains(code)).toList();
        List<String> resolvedCodes = previousCodes.stream().filter(code -> !currentCodes.contains(code)).toList();

        Map<String, Object> comparison = new LinkedHashMap<>();
        comparison.put("previousGeneratedAt", previousPayload.get("generatedAt"));
        comparison.put("previousHealthScore", previousScore);
        comparison.put("currentHealthScore", score);
        comparison.put("healthScoreChange", previousScore != null ? score - previousScore : null);
        comparison.put("newFindingCodes", newCodes);
        comparison.put("resolvedFindingCodes", resolvedCodes);
        return comparison;
    }

    /**
     * Findings without a code are skipped.
     */
    private static Set<String> codes(List<Map<String, Object>> findings) {
        Set<String> codes = new LinkedHashSet<>();
        for (Map<String, Object> finding : findings) {
            if (finding.get("code") != null) {
                codes.add(String.valueOf(finding.get("code")));
            }
        }
        return codes;
    }

    /**
     * 100 less 20 a critical, 10 a warning and 2 an info finding, never below 0.
     */
    private static int healthScore(List<Map<String, Object>> findings) {
        // One critical, two warnings and three infos give 100 - 20 - 20 - 6 = 54; eleven warnings
        // give -10, clamped to 0. Severity must match in lower case exactly to count.
        int score = 100 - 20 * countSeverity(findings, "critical") - 10 * countSeverity(findings, "warning")
                - 2 * countSeverity(findings, "info");
        return Math.max(0, score);
    }

    private static int countSeverity(List<Map<String, Object>> findings, String severity) {
        return (int) findings.stream().filter(f -> severity.equals(f.get("severity"))).count();
    }

    /**
     * Success is counted here, after the payload is complete; the deque is trimmed to the newest
     * RECENT_EXPORTS entries.
     */
    private void recordExport(long startedNanos) {
        long durationMs = elapsedMs(startedNanos);
        exportSuccessCount.incrementAndGet();
        synchronized (recentDurations) {
            recentDurations.addLast(durationMs);
            while (recentDurations.size() > RECENT_EXPORTS) {
                recentDurations.removeFirst();
            }
            recentDurationAverage.add(durationMs);
        }
    }

    private String moduleVersion() {
        try {
            // Any exception while scanning modules falls through to "unknown".
            for (GatewayModule module : context.getModuleManager().getModules()) {
                if (GatewayAnalyzerConstants.MODULE_ID.equals(module.getInfo().getId())) {
                    return String.valueOf(module.getInfo().getVersion());
                }
            }
        } catch (Exception ignored) {
            // No module manager: the version stays unknown.
        }
        return "unknown";
    }

    /**
     * Read by getter name from the context, then its system manager, as SystemMonitor reads it.
     */
    private String gatewayVersion() {
        // Getters are looked up reflectively, so a source lacking one moves on to the next. The
        // first non-blank value wins, trimmed; a null context, or no value at all, gives
        // "unknown".
        List<Object> sources = context == null ? List.of() : Arrays.asList(context, context.getSystemManager());
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            for (String getter : List.of("getVersion", "getGatewayVersion", "getProductVersion")) {
                try {
                    Object value = source.getClass().getMethod(getter).invoke(source);
                    if (value != null && !String.valueOf(value).isBlank()) {
                        return String.valueOf(value).trim();
                    }
                } catch (Exception ignored) {
                    // Try the next getter.
                }
            }
        }
        return "unknown";
    }

    private String monitorForCategory(String category) {
        // Reverse of categoryOf: "tag" gives "tagMonitor" only when that monitor is registered,
        // else null.
        String key = category + "Monitor";
        return monitors.containsKey(key) ? key : null;
    }

    private static String categoryOf(String monitorKey) {
        // Only a trailing "Monitor" is cut, so a key without it is its own category.
        return monitorKey.endsWith("Monitor") ? monitorKey.substring(0, monitorKey.length() - "Monitor".length()) : monitorKey;
    }

    /**
     * The six keys are inserted in the same order as the findings.csv columns.
     */
    private static Map<String, Object> finding(String severity, String category, String monitor, String code,
                                               String summary, String source) {
        Map<String, Object> finding = new LinkedHashMap<>();
        finding.put("severity", severity);
        finding.put("category", category);
        finding.put("monitor", monitor);
        finding.put("code", code);
        finding.put("summary", summary);
        finding.put("source", source);
        return finding;
    }

    /**
     * The values at a dotted path; a list met on the way is crossed, each item followed.
     */
    private static List<Object> resolve(Object root, String path) {
        List<Object> out = new ArrayList<>();
        resolveInto(root, path.split("\\."), 0, out);
        return out;
    }

    /**
     * Segments index into maps only, and null results are dropped. "tag.providers.count" over
     * providers [{count: 3}, {count: 5}] yields [3, 5].
     */
    private static void resolveInto(Object node, String[] segments, int index, List<Object> out) {
        if (index == segments.length) {
            if (node != null) {
                out.add(node);
            }
        } else if (node instanceof Collection<?> list) {
            for (Object item : list) {
                resolveInto(item, segments, index, out);
            }
        } else if (node instanceof Map<?, ?> map) {
            resolveInto(map.get(segments[index]), segments, index + 1, out);
        }
    }

    /**
     * Leaves under dotted paths, list items as [i]; empty maps and lists give no leaf.
     */
    private static void collectLeaves(String path, Object node, Map<String, Object> out) {
        // {a: {b: 1}, c: [x, y]} gives a.b=1, c[0]=x, c[1]=y; a top-level scalar has an empty path
        // and is dropped, while a null map value becomes a leaf with a null value.
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                collectLeaves(path.isEmpty() ? String.valueOf(entry.getKey()) : path + "." + entry.getKey(), entry.getValue(), out);
            }
        } else if (node instanceof Collection<?> list) {
            int index = 0;
            for (Object item : list) {
                collectLeaves(path + "[" + index++ + "]", item, out);
            }
        } else if (!path.isEmpty()) {
            out.put(path, node);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // Anything not a map, null included, reads as an empty immutable map, so chained lookups
        // on missing sections return empty results instead of throwing.
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    /**
     * Non-map items are skipped, so a list of strings gives an empty result.
     */
    private static List<Map<String, Object>> mapList(Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof Collection<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?>) {
                    out.add(asMap(item));
                }
            }
        }
        return out;
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof String text) {
            try {
                // Text is trimmed before parsing, so " 42 " reads as 42.0.
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String stringOrNull(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String messageOf(Throwable error) {
        // Prefers the cause only when the wrapper has no message; with no message anywhere, the
        // class name is used.
        Throwable cause = error.getCause() != null && error.getMessage() == null ? error.getCause() : error;
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }

    private static long elapsedMs(long startedNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
    }

    private static void writeEntry(ZipOutputStream zip, String name, StringBuilder content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Each value passes through stringOrNull and escapeCsv before joining, and every row ends with
     * a newline.
     */
    private static void appendRow(StringBuilder builder, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(TrialModeRedactor.escapeCsv(stringOrNull(values[i])));
        }
        builder.append('\n');
    }
}
