/*
 * Runs the resource, database and script monitors against monitors-fixture.json, loaded from
 * beside this class, and checks the maps they collect. settingsWith builds the default settings
 * record with one component replaced, and map walks nested maps by key. Expected figures such as
 * PlantDB's pool counts and the script durations depend on that fixture's contents.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import launcher.FixtureGatewayContext;
import org.junit.jupiter.api.Test;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewMonitorsTest {

    private static FixtureGatewayContext context() throws Exception {
        // The resource is resolved relative to this class's package; if it is missing, getResource
        // returns null and toURI throws NullPointerException.
        return FixtureGatewayContext.load(Path.of(NewMonitorsTest.class.getResource("monitors-fixture.json").toURI()));
    }

    /** DEFAULT with one setting replaced. */
    private static AnalysisExportSettingsConfig settingsWith(String name, Object value) throws Exception {
        // Same reflective construction as TestSupport.settings but for a single name; a name
        // matching no component yields a copy of the defaults.
        RecordComponent[] components = AnalysisExportSettingsConfig.class.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            values[i] = components[i].getName().equals(name)
                    ? value : components[i].getAccessor().invoke(AnalysisExportSettingsTypeMeta.DEFAULT);
        }
        return AnalysisExportSettingsConfig.class.getDeclaredConstructor(types).newInstance(values);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value, String... keys) {
        for (String key : keys) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (Map<String, Object>) value;
    }

    @Test
    void resourceMonitorReportsPercentages() throws Exception {
        Map<String, Object> system = map(new ResourceMonitor(context()).collect(), "system");
        // Each pair is a submap name and the reading inside it, and every reading must lie from 0
        // to 100 inclusive.
        for (String[] path : new String[][] {{"cpu", "cpuUsage"}, {"memory", "memoryUsage"}, {"disk", "diskUsage"}}) {
            double value = ((Number) map(system, path[0]).get(path[1])).doubleValue();
            assertTrue(value >= 0.0 && value <= 100.0, path[1] + " = " + value);
        }
    }

    @Test
    void databaseMonitorReportsPoolsAndThroughputInTheSettingsUnit() throws Exception {
        Map<String, Object> dbDiag = map(new DatabaseMonitor(context(), settingsWith("throughputTimeUnit", "minute")).collect(), "dbDiag");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) dbDiag.get("ignitionDatasourceDetails");
        // The pool utilization is active over max, 9 / 10 = 0.9.
        assertEquals(Map.of("datasourceName", "PlantDB", "dbName", "plant", "status", "Valid",
                "activeConnections", 9, "maxConnections", 10, "poolUtilization", 0.9), rows.get(0));
        assertEquals(180.0, dbDiag.get("throughput"));
        assertEquals("minute", dbDiag.get("throughputTimeUnit"));
    }

    @Test
    void databaseMonitorBranches() throws Exception {
        // Null settings are accepted. The second fixture datasource has a zero maximum pool, and
        // its utilization is expected to be 0.0.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) map(new DatabaseMonitor(context(), null).collect(), "dbDiag")
                .get("ignitionDatasourceDetails");
        assertEquals(0.0, rows.get(1).get("poolUtilization"), "a zero maximum pool");

        // The anonymous subclass keeps the fixture but reports no datasource manager, so the
        // monitor is expected to mark itself unavailable and omit dbDiag.
        FixtureGatewayContext noManager = new FixtureGatewayContext(context().getFixture()) {
            @Override
            public DatasourceManager getDatasourceManager() {
                return null;
            }
        };
        Map<String, Object> snapshot = (Map<String, Object>) new DatabaseMonitor(noManager, null).collect();
        assertEquals(false, snapshot.get("available"));
        assertFalse(snapshot.containsKey("dbDiag"));
    }

    @Test
    void scriptMonitorListsGatewayScriptsWithTheLongestDuration() throws Exception {
        Map<String, Object> gwScripts = map(new ScriptMonitor(context(), null).collect(), "gwScripts");
        // The meta duration equals the single listed item's 6000 ms, matching the test's claim
        // that meta carries the longest duration.
        assertEquals(Map.of("totalScripts", 2, "durationMs", 6000L), gwScripts.get("meta"));
        assertEquals(Map.of("project", "Plant", "type", "TIMER", "name", "poll", "durationMs", 6000L),
                ((List<?>) gwScripts.get("items")).get(0));
    }

    @Test
    void scriptMonitorLeavesOutTypesNotIncluded() throws Exception {
        // Restricting the included types to Tag_Change is expected to leave only the onLevel
        // script, at 120 ms.
        Map<String, Object> gwScripts = map(new ScriptMonitor(context(), settingsWith("scriptIncludedTypes", List.of("Tag_Change"))).collect(), "gwScripts");
        assertEquals(Map.of("totalScripts", 1, "durationMs", 120L), gwScripts.get("meta"));
        assertEquals("onLevel", ((Map<?, ?>) ((List<?>) gwScripts.get("items")).get(0)).get("name"));
    }
}
