/*
 * Renders analyzer figures as Prometheus text-format lines, each a metric name, a space and a
 * value. Fourteen values are looked up in the exportMetrics map by key and five come from the
 * arguments. Every line is written in a fixed order whatever the map holds, so an absent metric
 * still appears with 0.0. No HELP or TYPE lines are emitted.
 */
package com.zentevo.gateway;

import java.util.Map;

public final class PrometheusExporter {
    private PrometheusExporter() {
    }

    public static String formatMetrics(
            Map<String, Object> exportMetrics,
            double healthScore,
            int findingsTotal,
            int critical,
            int warning,
            int info) {
        // 2048 is only the initial capacity; the builder grows if the output is longer.
        StringBuilder builder = new StringBuilder(2048);

        appendMetric(builder, "gateway_analyzer_export_success_total", readMetric(exportMetrics, "exportSuccessCount"));
        appendMetric(builder, "gateway_analyzer_export_failure_total", readMetric(exportMetrics, "exportFailureCount"));
        appendMetric(builder, "gateway_analyzer_export_json_total", readMetric(exportMetrics, "jsonExportCount"));
        appendMetric(builder, "gateway_analyzer_export_csv_zip_total", readMetric(exportMetrics, "csvZipExportCount"));
        appendMetric(builder, "gateway_analyzer_export_recent_count", readMetric(exportMetrics, "recentExportCount"));
        appendMetric(builder, "gateway_analyzer_export_duration_avg_ms", readMetric(exportMetrics, "averageDurationMs"));
        appendMetric(builder, "gateway_analyzer_export_duration_min_ms", readMetric(exportMetrics, "minDurationMs"));
        appendMetric(builder, "gateway_analyzer_export_duration_max_ms", readMetric(exportMetrics, "maxDurationMs"));
        appendMetric(builder, "gateway_analyzer_snapshot_history_count", readMetric(exportMetrics, "snapshotHistoryCount"));
        appendMetric(builder, "gateway_analyzer_snapshot_prune_total", readMetric(exportMetrics, "snapshotPruneCount"));
        appendMetric(builder, "gateway_analyzer_executor_pool_size", readMetric(exportMetrics, "analysisExecutorPoolSize"));
        appendMetric(builder, "gateway_analyzer_executor_active_count", readMetric(exportMetrics, "analysisExecutorActiveCount"));
        appendMetric(builder, "gateway_analyzer_executor_queue_size", readMetric(exportMetrics, "analysisExecutorQueueSize"));
        appendMetric(
                builder,
                "gateway_analyzer_executor_queue_remaining_capacity",
                readMetric(exportMetrics, "analysisExecutorQueueRemainingCapacity")
        );
        appendMetric(
                builder,
                "gateway_analyzer_executor_completed_task_total",
                readMetric(exportMetrics, "analysisExecutorCompletedTaskCount")
        );

        // The int arguments widen to double, so a findings count of 3 prints as 3.0.
        appendMetric(builder, "gateway_analyzer_health_score", healthScore);
        appendMetric(builder, "gateway_analyzer_findings_total", findingsTotal);
        appendMetric(builder, "gateway_analyzer_findings_critical", critical);
        appendMetric(builder, "gateway_analyzer_findings_warning", warning);
        appendMetric(builder, "gateway_analyzer_findings_info", info);

        return builder.toString();
    }

    /**
     * A Number converts directly, and a null map or missing key gives 0. Any other object is
     * parsed from its string form, so the text 12.5 gives 12.5, while text that does not parse
     * falls back to 0.
     */
    private static double readMetric(Map<String, Object> metrics, String key) {
        if (metrics == null) {
            return 0d;
        }
        Object value = metrics.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Uses Java's double-to-string form, so 12 prints as 12.0 and 10000000 as 1.0E7.
     */
    private static void appendMetric(StringBuilder builder, String key, double value) {
        builder.append(key).append(" ").append(value).append('\n');
    }
}
