/*
 * Mounts AnalysisRoutes once on a RouteGroup, with suppliers for a shared context, collector,
 * service and settings handlers, then calls the route handlers directly. call() finds a route by
 * path and method, runs its handler with a test request, and captures headers, status and body in
 * a test response for the checks. The tests cover JSON and CSV export, the analysis answer to GET
 * and POST with comparison, rules and a size limit, the monitor dictionary, resource aggregates
 * and the tag sync service. All tests share the service, which is shut down after the last one.
 */
package com.zentevo.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import com.zentevo.gateway.config.AutoExportSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.routes.AnalysisRoutes;

import java.util.List;
import java.util.Map;

import launcher.FixtureGatewayContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job through the handlers as AnalysisRoutes mounts them; the licence stand-in refuses, so
 * every answer is the trial one.
 */
class RouteJobsTest {
    private static FixtureGatewayContext context;
    private static AnalyzerCollector collector;
    private static AnalysisPackageService service;
    private static TagSyncSettingsHandler tagSyncSettings;
    /**
     * Static so that mount can fill it once for the class; call looks routes up here.
     */
    private static final RouteGroup routes = new RouteGroup();

    @BeforeAll
    static void mount() throws Exception {
        context = TestSupport.sampleContext();
        AnalysisExportSettingsHandler analysisSettings = new AnalysisExportSettingsHandler(context);
        AutoExportSettingsHandler autoExportSettings = new AutoExportSettingsHandler(context);
        tagSyncSettings = new TagSyncSettingsHandler(context);
        collector = new AnalyzerCollector(context);
        // Built with the default settings; the dictionary and monitors.csv assertions below count
        // its monitors.
        service = new AnalysisPackageService(context, AnalysisExportSettingsTypeMeta.DEFAULT);
        // Each supplier returns the shared objects, so the handlers see the same collector and
        // service that the tests use.
        new AnalysisRoutes(() -> collector, () -> service, () -> analysisSettings, () -> autoExportSettings,
                () -> tagSyncSettings, () -> context, List::of, List::of, () -> { }).registerRoutes(routes);
    }

    @AfterAll
    static void stop() {
        // Stops the shared service once all tests have run.
        service.shutdown();
    }

    private static TestSupport.FakeResponse call(String path, HttpMethod method, Map<String, String> params, String body)
            throws Exception {
        TestSupport.FakeResponse response = new TestSupport.FakeResponse();
        // Takes the first route with exactly this path and method; orElseThrow fails the test when
        // none is mounted.
        RouteGroup.Route route = routes.getRoutes().stream()
                .filter(r -> r.path().equals(path) && r.method() == method).findFirst().orElseThrow();
        Object returned = route.handler().handle(TestSupport.request(method, params, Map.of(), body), response.proxy);
        // A handler that writes its own body returns null. A returned map is written here as JSON,
        // so json() reads both kinds the same way.
        if (returned != null) {
            response.body.writeBytes(JsonUtils.toJsonString(castMap(returned)).getBytes());
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> json(TestSupport.FakeResponse response) {
        return JsonUtils.parseJsonMap(response.text());
    }

    @Test
    void exportJsonHoldsTheTrialReportOfTheIncludedMonitors() throws Exception {
        // noSuchMonitor is dropped and the other two keep their requested order. The file name
        // carries only an eight-digit date.
        TestSupport.FakeResponse response = call("/export", HttpMethod.GET,
                Map.of("include", "tagMonitor,userMonitor,noSuchMonitor"), null);
        assertEquals("application/json", response.headers.get("Content-Type"));
        assertTrue(response.headers.get("Content-Disposition").matches("attachment; filename=\"analysis-export_\\d{8}\\.json\""));
        Map<String, Object> body = json(response);
        assertEquals(true, body.get("trialMode"));
        Map<String, Object> analysis = castMap(body.get("analysis"));
        assertEquals(List.of("tagMonitor", "userMonitor"), List.copyOf(castMap(analysis.get("monitors")).keySet()));
        assertEquals("ok", castMap(castMap(analysis.get("monitors")).get("tagMonitor")).get("status"));
    }

    @Test
    void exportCsvIsAZipOfMonitorsFindingsAndSections() throws Exception {
        // The format value is given in upper case.
        TestSupport.FakeResponse response = call("/export", HttpMethod.GET, Map.of("format", "CSV"), null);
        assertEquals("application/zip", response.headers.get("Content-Type"));
        assertTrue(response.headers.get("Content-Disposition").endsWith(".zip\""));
        Map<String, String> files = TestSupport.unzip(response.bytes());
        assertTrue(files.keySet().containsAll(List.of("monitors.csv", "findings.csv", "resource.csv", "database.csv", "gateway.csv")));
        // Fifteen lines: the header plus fourteen monitor rows, the same count as the monitor
        // dictionary's entries.
        assertEquals(15, files.get("monitors.csv").lines().count());
    }

    @Test
    void analysisAnswersGetAndPostWithComparisonAndRules() throws Exception {
        // This first answer, taken without rules, is sent back later as the previous report.
        TestSupport.FakeResponse first = call("/analysis", HttpMethod.GET, Map.of("include", "securityMonitor"), null);
        Map<String, Object> firstBody = json(first);
        assertEquals(List.of("securityMonitor"), firstBody.get("includedMonitors"));

        // A memoryUsage above 0 matches on the sample data, so CUSTOM_RULE_memory shows up as a
        // code absent from the first answer.
        String rules = "{\"rules\":[{\"id\":\"memory\",\"path\":\"resource.system.memory.memoryUsage\",\"operator\":\">\",\"value\":0}]}";
        // The POST body sends the earlier answer as raw text in previousJson and the rules as a
        // JSON string.
        String body = new org.json.JSONObject(Map.of("includedMonitors", List.of("securityMonitor", "resourceMonitor"),
                "previousJson", first.text(), "customRulesJson", rules)).toString();
        Map<String, Object> answer = json(call("/analysis", HttpMethod.POST, Map.of(), body));
        // The report sits under analysis, and its own analysis part sits under analysis again.
        Map<String, Object> intel = castMap(castMap(answer.get("analysis")).get("analysis"));
        Map<String, Object> comparison = castMap(intel.get("comparison"));
        assertTrue(((List<?>) comparison.get("newFindingCodes")).contains("CUSTOM_RULE_memory"));
        assertFalse(intel.containsKey("customRulesEvaluation"), "the trial report drops the rule evaluation");

        // The run of 2,000,001 characters alone is over two million, and the answer is status 413
        // rather than an analysis.
        TestSupport.FakeResponse tooLarge = call("/analysis", HttpMethod.POST, Map.of(), "{\"x\":\"" + "a".repeat(2_000_001) + "\"}");
        assertEquals(413, tooLarge.status);
    }

    @Test
    void monitorDictionaryNamesTheServiceMonitors() throws Exception {
        List<?> dictionary = (List<?>) json(call("/analysis/monitors", HttpMethod.GET, Map.of(), null)).get("monitorDictionary");
        assertEquals(14, dictionary.size());
        // Every dictionary key must name a monitor that the service holds.
        assertTrue(dictionary.stream().allMatch(entry -> service.getMonitorNames().contains(castMap(entry).get("key"))));
    }

    @Test
    void aggregatesAverageTheLatestResourceFigures() throws Exception {
        // Builds a package from the current snapshot first, so the shared service has resource
        // figures to average before the route is called.
        service.buildPackage(collector.getSnapshot());
        Map<String, Object> body = json(call("/analysis/aggregates", HttpMethod.GET, Map.of(), null));
        Map<String, Object> usage = castMap(body.get("resourceAverageUsage"));
        assertTrue(((Number) usage.get("memoryUsagePercent")).doubleValue() > 0);
        assertTrue(((Number) usage.get("diskUsagePercent")).doubleValue() > 0);
    }

    @Test
    void tagSyncWritesTheTrialTagsToTheManagedProvider() throws Exception {
        // After start the service writes tags in the background. The loop polls the gwAnalyzer
        // provider every 100 ms, for at most 150 rounds, until the lastResult/limitedOutput line
        // appears.
        TagSyncService tagSync = new TagSyncService(context, () -> collector, () -> service, () -> tagSyncSettings);
        tagSync.start();
        try {
            List<String> tags = List.of();
            for (int i = 0; i < 150 && tags.stream().noneMatch(line -> line.startsWith("lastResult/limitedOutput\t")); i++) {
                Thread.sleep(100);
                tags = context.getTagManager().getTagProviders().stream()
                        .filter(p -> p.getName().equals("gwAnalyzer")).findFirst()
                        .map(p -> ((ManagedTagProvider) p).describeTags()).orElse(List.of());
            }
            // Each describeTags line holds the path, type and value separated by tabs, and the
            // path is the first field.
            List<String> paths = tags.stream().map(line -> line.split("\t")[0]).toList();
            assertTrue(paths.containsAll(List.of("status/generatedAt", "health/overallHealthScore", "trial/mode",
                    "lastResult/status", "lastResult/health")), paths.toString());
            // Every tag lies under one of the four top folders.
            assertTrue(paths.stream().allMatch(p -> p.matches("(status|health|trial|lastResult)/.*")));
            assertTrue(tags.contains("trial/mode\tBoolean\ttrue"), tags.toString());
        } finally {
            // Stopped even when an assertion fails.
            tagSync.stop();
        }
    }
}
