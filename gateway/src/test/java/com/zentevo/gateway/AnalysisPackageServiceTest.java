/*
 * Drives AnalysisPackageService with monitors built from lambdas, so each test sets exactly what
 * every monitor returns or how it fails. Each check reads one payload, which holds a status per
 * monitor under monitors, each monitor's data under inventory keyed with the Monitor suffix
 * dropped, and findings with the health score under analysis. The tests cover timeouts and errors,
 * field exclusion and KPI thresholds, scoring, custom rules, comparison with an earlier export and
 * the CSV zip export. Where a test changes a monitor's output between two builds, the list the
 * lambda reads is mutable.
 */
package com.zentevo.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.gateway.monitor.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AnalysisPackageServiceTest {

    /**
     * Builds the service with a null context, so the given monitors are its only data. The map
     * holds only the settings to change.
     */
    private static AnalysisPackageService service(Map<String, Object> settingChanges, Monitor... monitors) throws Exception {
        return new AnalysisPackageService(null, TestSupport.settings(settingChanges), List.of(monitors));
    }

    /**
     * Walks nested maps one key at a time. A missing last key gives null, while a missing key
     * earlier in the path makes the next step throw.
     */
    @SuppressWarnings("unchecked")
    private static <T> T at(Map<String, Object> root, String... keys) {
        Object node = root;
        for (String key : keys) {
            node = ((Map<String, Object>) node).get(key);
        }
        return (T) node;
    }

    /**
     * The codes of analysis.findings, in the order the payload lists them.
     */
    private static List<String> codes(Map<String, Object> payload) {
        List<Map<String, Object>> findings = at(payload, "analysis", "findings");
        return findings.stream().map(f -> (String) f.get("code")).toList();
    }

    /**
     * The slow monitor sleeps 5 s against a monitorTimeoutMs of 200, so it is reported as timed
     * out with one warning. Neither failing monitor adds an inventory section, but each adds a
     * finding in monitor order, and the thrown message becomes the error text.
     */
    @Test
    void slowAndFailingMonitorsGetTimeoutAndErrorStatus() throws Exception {
        AnalysisPackageService service = service(Map.of("monitorTimeoutMs", 200),
                TestSupport.monitor("slowMonitor", () -> {
                    try {
                        Thread.sleep(5_000);
                    } catch (InterruptedException ignored) {
                    }
                    return Map.of();
                }),
                TestSupport.monitor("brokenMonitor", () -> {
                    throw new IllegalStateException("no manager");
                }),
                TestSupport.monitor("fineMonitor", () -> Map.of("value", 1)));
        Map<String, Object> payload = service.buildAnalysis(null, service.getMonitorNames(), false, null, null);

        assertEquals("timeout", at(payload, "monitors", "slowMonitor", "status"));
        assertEquals("error", at(payload, "monitors", "brokenMonitor", "status"));
        assertEquals("no manager", at(payload, "monitors", "brokenMonitor", "error"));
        assertEquals("ok", at(payload, "monitors", "fineMonitor", "status"));
        assertEquals(1, (int) at(payload, "monitors", "slowMonitor", "warningCount"));
        assertEquals(Set.of("fine"), ((Map<?, ?>) payload.get("inventory")).keySet());
        assertEquals(List.of("MONITOR_TIMEOUT", "MONITOR_ERROR"), codes(payload));
        service.shutdown();
    }

    @Test
    void excludedFieldsAreRemovedAndKpiThresholdsCheckEveryListItem() throws Exception {
        Monitor database = TestSupport.monitor("databaseMonitor", () -> Map.of("dbDiag", Map.of(
                "throughput", 12.5,
                "ignitionDatasourceDetails", List.of(
                        Map.of("datasourceName", "MES", "status", "Valid", "poolUtilization", 0.5),
                        Map.of("datasourceName", "Historian", "status", "Faulted", "poolUtilization", 0.9)))));
        // Exclusions are written with the monitor name (databaseMonitor) but thresholds with the
        // inventory key (database). The status exclusion runs through a list, so it removes status
        // from each datasource, and tagMonitor.tags names a monitor that is not run. Of the
        // thresholds, only Historian's poolUtilization of 0.9 exceeds 0.85; the text-valued
        // datasourceName and the absent path raise no finding.
        AnalysisPackageService service = service(Map.of(
                "excludedMonitorFields", List.of("databaseMonitor.dbDiag.throughput",
                        "databaseMonitor.dbDiag.ignitionDatasourceDetails.status", "tagMonitor.tags"),
                "kpiThresholds", Map.of("database.dbDiag.ignitionDatasourceDetails.poolUtilization", 0.85,
                        "database.dbDiag.ignitionDatasourceDetails.datasourceName", 1.0,
                        "database.dbDiag.absent", 0.0)), database);
        Map<String, Object> payload = service.buildAnalysis(null, List.of("databaseMonitor"), false, null, null);

        Map<String, Object> dbDiag = at(payload, "inventory", "database", "dbDiag");
        assertFalse(dbDiag.containsKey("throughput"));
        List<Map<String, Object>> details = at(dbDiag, "ignitionDatasourceDetails");
        assertEquals(List.of(Map.of("datasourceName", "MES", "poolUtilization", 0.5),
                Map.of("datasourceName", "Historian", "poolUtilization", 0.9)), details);
        List<Map<String, Object>> findings = at(payload, "analysis", "findings");
        assertEquals(1, findings.size());
        Map<String, Object> finding = new HashMap<>(findings.get(0));
        // The summary is removed before the map comparison because only its mention of the found
        // value 0.9 is checked here.
        assertTrue(((String) finding.remove("summary")).contains("0.9"));
        assertEquals(Map.of("severity", "warning", "category", "database", "monitor", "databaseMonitor",
                "code", "KPI_THRESHOLD_EXCEEDED", "source", "database.dbDiag.ignitionDatasourceDetails.poolUtilization"), finding);
        // Four is the number of leaf values left after exclusion: a name and a utilization for
        // each of the two datasources, with throughput and both statuses gone.
        assertEquals(4, (int) at(payload, "monitors", "databaseMonitor", "recordCount"));
    }

    @Test
    void findingsFromMonitorsSetTheHealthScore() throws Exception {
        // Kept mutable so the later loop can add findings that the monitor lambda returns on the
        // next build.
        List<Map<String, Object>> securityFindings = new ArrayList<>(List.of(
                Map.of("severity", "CRITICAL", "code", "SEC_A", "summary", "a"),
                Map.of("severity", "info", "code", "SEC_B", "summary", "b")));
        AnalysisPackageService service = service(Map.of(),
                TestSupport.monitor("securityMonitor", () -> Map.of("findings", securityFindings)),
                TestSupport.monitor("systemMonitor", () -> Map.of("environmentFindings",
                        List.of(Map.of("severity", "warning", "code", "SYS_A", "summary", "c")))),
                TestSupport.monitor("sessionMonitor", () -> Map.of("sessions", Map.of("suspiciousAuthSessionPatterns",
                        List.of(Map.of("code", "SESSION_A", "summary", "d"))))));
        Map<String, Object> payload = service.buildAnalysis(null, service.getMonitorNames(), false, null, null);

        // 100 - 20 (critical) - 2 (info) - 10 - 10 (warnings; the session finding has no severity)
        assertEquals(58, (int) at(payload, "analysis", "overallHealthScore"));
        List<Map<String, Object>> findings = at(payload, "analysis", "findings");
        // The session finding comes fourth, after the two security findings and the system one. It
        // has no severity of its own, so it is reported as a warning, and its source joins the
        // inventory key with the path where it was found.
        assertEquals(Map.of("severity", "warning", "category", "session", "monitor", "sessionMonitor", "code", "SESSION_A",
                "summary", "d", "source", "session.sessions.suspiciousAuthSessionPatterns"), findings.get(3));
        // CRITICAL is counted as critical, so severities are matched without regard to case.
        assertEquals(Map.of("overallHealthScore", 58, "findingsTotal", 4, "critical", 1, "warning", 2, "info", 1),
                service.healthSummary());

        // Only securityMonitor is built next, so the score would be 100 - 6 × 20 - 2 = -22. The
        // expected 0 shows that the score does not go below zero.
        for (int i = 0; i < 5; i++) {
            securityFindings.add(Map.of("severity", "critical", "code", "SEC_C" + i, "summary", "e"));
        }
        payload = service.buildPayload(null, new AnalysisPackageService.Options(Set.of("securityMonitor"), false), false);
        assertEquals(0, (int) at(payload, "analysis", "overallHealthScore"));
        assertEquals(58, service.healthSummary().get("overallHealthScore"), "a payload not remembered leaves the summary");
    }

    @Test
    void customRulesCompareWithEachOperator() throws Exception {
        // kpiThresholds is set to an empty map so that the findings asserted below come from the
        // rules alone.
        AnalysisPackageService service = service(Map.of("kpiThresholds", Map.of()),
                TestSupport.monitor("resourceMonitor", () -> Map.of("system", Map.of("cpu", Map.of("cpuUsage", 42.0),
                        "state", "RUNNING", "disks", List.of(Map.of("use", "10"), Map.of("use", "70"))))));
        // Against a cpuUsage of 42.0 the rules give > 40 true, >= 42 true, < 42 false and <=
        // "41.5" false, the text value being compared as a number. The list rule reads use from
        // each disk and matches because "70" exceeds 50, so one matching element is enough. The
        // unknown operator ~ does not match, and a missing path does not match even with !=.
        List<Object> rules = List.of(
                Map.of("id", "gt", "path", "resource.system.cpu.cpuUsage", "operator", ">", "value", 40),
                Map.of("id", "ge", "path", "resource.system.cpu.cpuUsage", "operator", ">=", "value", 42),
                Map.of("id", "lt", "path", "resource.system.cpu.cpuUsage", "operator", "<", "value", 42),
                Map.of("id", "le", "path", "resource.system.cpu.cpuUsage", "operator", "<=", "value", "41.5"),
                Map.of("id", "eq", "path", "resource.system.state", "operator", "==", "value", "RUNNING",
                        "severity", "critical", "summary", "State check"),
                Map.of("id", "ne", "path", "resource.system.state", "operator", "!=", "value", "RUNNING"),
                Map.of("id", "list", "path", "resource.system.disks.use", "operator", ">", "value", 50),
                Map.of("id", "bad", "path", "resource.system.state", "operator", "~", "value", "RUNNING"),
                Map.of("id", "none", "path", "resource.system.missing", "operator", "!=", "value", 1));
        Map<String, Object> payload = service.buildAnalysis(null, List.of("resourceMonitor"), false, null, Map.of("rules", rules));

        List<Map<String, Object>> evaluated = at(payload, "analysis", "customRulesEvaluation", "rules");
        assertEquals(List.of(true, true, false, false, true, false, true, false, false),
                evaluated.stream().map(r -> r.get("matched")).toList());
        assertEquals(42.0, evaluated.get(0).get("found"));
        assertEquals(List.of("10", "70"), evaluated.get(6).get("found"));
        // A path that leads nowhere reports found as null.
        assertNull(evaluated.get(8).get("found"));
        // Only matched rules become findings, each coded CUSTOM_RULE_ plus the rule id, in rule
        // order.
        assertEquals(List.of("CUSTOM_RULE_gt", "CUSTOM_RULE_ge", "CUSTOM_RULE_eq", "CUSTOM_RULE_list"), codes(payload));
        List<Map<String, Object>> findings = at(payload, "analysis", "findings");
        // The eq rule's own severity and summary are used, and its monitor is resolved from the
        // resource prefix of its path.
        assertEquals(List.of("critical", "State check", "resourceMonitor"),
                List.of(findings.get(2).get("severity"), findings.get(2).get("summary"), findings.get(2).get("monitor")));
    }

    @Test
    void comparisonReadsAnEarlierExportedJson() throws Exception {
        // Kept mutable so the monitor reports a different set of codes after the first export.
        List<String> active = new ArrayList<>(List.of("SEC_OLD", "SEC_KEPT"));
        AnalysisPackageService service = service(Map.of(), TestSupport.monitor("securityMonitor", () -> Map.of("findings",
                active.stream().map(code -> Map.of("severity", "warning", "code", code, "summary", code)).toList())));
        // The earlier report goes through exportJson and back through the JSON parser. Its two
        // warnings give it a score of 80.
        Map<String, Object> previous = JsonUtils.parseJsonMap(service.exportJson(null, List.of("securityMonitor"), false));
        active.set(0, "SEC_NEW");
        active.add("SEC_NEWER");

        Map<String, Object> payload = service.buildAnalysis(null, List.of("securityMonitor"), false, previous, null);
        Map<String, Object> comparison = at(payload, "analysis", "comparison");
        // The current build has three warnings, so its 70 against 80 gives -10, and both values
        // are reported as doubles. SEC_KEPT is in both runs and so appears in neither code list.
        assertEquals(80.0, comparison.get("previousHealthScore"));
        assertEquals(-10.0, comparison.get("healthScoreChange"));
        assertEquals(List.of("SEC_NEW", "SEC_NEWER"), comparison.get("newFindingCodes"));
        assertEquals(List.of("SEC_OLD"), comparison.get("resolvedFindingCodes"));
    }

    @Test
    void csvZipHoldsMonitorsFindingsAndOneFilePerSection() throws Exception {
        AnalysisPackageService service = service(Map.of("kpiThresholds", Map.of()),
                TestSupport.monitor("securityMonitor", () -> TestSupport.map(
                        "findings", List.of(TestSupport.map("severity", "info", "code", "SEC_X", "summary", "Users: a, \"b\"")),
                        "roles", List.of(Map.of("name", "Admin")), "empty", Map.of())));
        Map<String, String> files = TestSupport.unzip(service.exportCsvZip(null, List.of("securityMonitor"), false));

        // monitors.csv and findings.csv come first, then one file per inventory section named by
        // its key. The empty map adds no row to security.csv.
        assertEquals(List.of("monitors.csv", "findings.csv", "security.csv"), List.copyOf(files.keySet()));
        assertTrue(files.get("monitors.csv").startsWith("monitor,status,durationMs,warningCount,recordCount,error\nsecurityMonitor,ok,"));
        // After the status and duration, the row expects warningCount 1 and recordCount 4: the
        // four leaf values are the three finding fields and the one role name.
        assertTrue(files.get("monitors.csv").endsWith(",1,4,\n"));
        // A summary containing a comma and quotes is wrapped in quotes, with each inner quote
        // doubled.
        assertEquals("severity,category,monitor,code,summary,source\n"
                + "info,security,securityMonitor,SEC_X,\"Users: a, \"\"b\"\"\",security.findings\n", files.get("findings.csv"));
        // Section rows flatten nested values into paths, with [index] marking list positions.
        assertEquals("path,value\nfindings[0].severity,info\nfindings[0].code,SEC_X\n"
                + "findings[0].summary,\"Users: a, \"\"b\"\"\"\nroles[0].name,Admin\n", files.get("security.csv"));
        // Each CSV zip export adds one to this telemetry counter.
        assertEquals(1L, service.telemetry().get("csvZipExportCount"));
    }
}
