/*
 * Checks small helpers against worked inputs. It covers the Prometheus text built from service
 * telemetry and health after one package build, version comparison, path trimming, JSON map
 * parsing, the empty trial report, the monitor CSV inside a zip, and dataset-to-record conversion.
 * The service tests use an AnalysisPackageService with one stub securityMonitor reporting a single
 * warning, so the counts and the health score are fixed.
 */
package com.zentevo.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.common.Dataset;
import com.zentevo.gateway.dataset.DatasetUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilityCallsTest {

    /**
     * Default settings plus one stub monitor whose collect returns a single warning finding; no
     * context is passed.
     */
    private static AnalysisPackageService serviceWithOneWarning() throws Exception {
        return new AnalysisPackageService(null, TestSupport.settings(Map.of()), List.of(
                TestSupport.monitor("securityMonitor", () -> Map.of("findings",
                        List.of(Map.of("severity", "warning", "code", "SEC_W", "summary", "w"))))));
    }

    @Test
    void prometheusTextComesFromTelemetryAndHealth() throws Exception {
        AnalysisPackageService service = serviceWithOneWarning();
        // One build before reading telemetry, so the export success counter is expected to be
        // exactly 1.
        service.buildPackage(null);
        Map<String, Object> health = service.healthSummary();
        String text = PrometheusExporter.formatMetrics(service.telemetry(),
                ((Number) health.get("overallHealthScore")).doubleValue(), (int) health.get("findingsTotal"),
                (int) health.get("critical"), (int) health.get("warning"), (int) health.get("info"));

        // The whole output is expected to be 20 lines, and one warning finding is expected to give
        // a health score of 90.
        assertEquals(20, text.lines().count());
        assertTrue(text.contains("gateway_analyzer_export_success_total 1.0\n"));
        assertTrue(text.contains("gateway_analyzer_executor_pool_size 1.0\n"));
        assertTrue(text.contains("gateway_analyzer_health_score 90.0\n"));
        assertTrue(text.contains("gateway_analyzer_findings_warning 1.0\n"));
    }

    @Test
    void versionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 beats 9 where a string comparison would not. The test
        // also expects v1.2.3-beta4 to be newer than 1.2.3, equal or lower versions not to be
        // newer, and null never to be newer.
        assertTrue(VersionComparator.isNewerVersion("1.2.10", "1.2.9"));
        assertTrue(VersionComparator.isNewerVersion("v1.2.3-beta4", "1.2.3"));
        assertFalse(VersionComparator.isNewerVersion("1.2", "1.2.0"));
        assertFalse(VersionComparator.isNewerVersion("1.9", "2.0"));
        assertFalse(VersionComparator.isNewerVersion(null, "1.0"));
    }

    @Test
    void pathUtilsStripTheContextAndTakeTheTail() {
        // The leading slash and context segment are removed, and blank input gives an empty
        // string.
        assertEquals("api/x", PathUtils.stripContextPath("/ctx/api/x", "ctx"));
        assertEquals("", PathUtils.stripContextPath(" ", "ctx"));
        // extractPathAfter returns what follows the marker, "/" when the marker ends the path, and
        // the path with a leading slash when the marker is absent.
        assertEquals("/x", PathUtils.extractPathAfter("api/data/x", "/data"));
        assertEquals("/", PathUtils.extractPathAfter("api/data", "/data"));
        assertEquals("/api/other", PathUtils.extractPathAfter("api/other", "/data"));
    }

    @Test
    void parseJsonMapKeepsNullsAndRejectsMalformedText() {
        Map<String, Object> parsed = JsonUtils.parseJsonMap("{\"a\":[1,{\"b\":null}],\"c\":\"x\"}");
        // A HashMap is used because Map.of rejects null values, and the parsed inner object keeps
        // "b" mapped to null.
        Map<String, Object> inner = new HashMap<>();
        inner.put("b", null);
        assertEquals(List.of(1, inner), parsed.get("a"));
        assertEquals("x", parsed.get("c"));
        // Truncated or blank text yields an empty map rather than an exception.
        assertEquals(Map.of(), JsonUtils.parseJsonMap("{\"a\":"));
        assertEquals(Map.of(), JsonUtils.parseJsonMap("  "));
    }

    @Test
    void trialReportAndMonitorBasicsCsv() throws Exception {
        AnalysisPackageService service = serviceWithOneWarning();
        // The empty trial report carries no monitors or inventory and a full score of 100.
        Map<String, Object> empty = TrialModeRedactor.emptyTrialReport(service);
        assertEquals(true, empty.get("trialMode"));
        assertEquals(Map.of(), empty.get("monitors"));
        assertEquals(Map.of(), empty.get("inventory"));
        assertEquals(100, ((Map<?, ?>) empty.get("health")).get("overallHealthScore"));

        Map<String, Object> payload = service.buildPackage(null);
        // monitorBasicsCsv returns zip bytes, and the CSV is the monitor_basics.csv entry inside
        // them.
        Map<String, String> files = TestSupport.unzip(TrialModeRedactor.monitorBasicsCsv(payload));
        String csv = files.get("monitor_basics.csv");
        assertTrue(csv.startsWith("monitor,status,durationMs,warningCount,recordCount,error\nsecurityMonitor,ok,"));
        // The row for the stub is expected to end with a warning count of 1, a record count of 3
        // and an empty error column.
        assertTrue(csv.endsWith(",1,3,\n"));
    }

    @Test
    void datasetRowsBecomeRecords() {
        // Column "a" appears twice, at indexes 0 and 2.
        Dataset dataset = new Dataset() {
            private final Object[][] rows = {{"a1", 1, "x1"}, {"a2", 2, "x2"}};

            @Override
            public List<String> getColumnNames() {
                return List.of("a", "b", "a");
            }

            @Override
            public int getRowCount() {
                return rows.length;
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public Object getValueAt(int row, int col) {
                return rows[row][col];
            }
        };
        // With a repeated column name, the later column's value wins ("x1", not "a1"). cellCount
        // is 2 rows × 3 columns = 6, and a null dataset gives an empty list.
        assertEquals(List.of(Map.of("a", "x1", "b", 1), Map.of("a", "x2", "b", 2)), DatasetUtils.toRecords(dataset));
        assertEquals(6, DatasetUtils.cellCount(dataset));
        assertEquals(List.of(), DatasetUtils.toRecords(null));
    }
}
