/*
 * Tests AnalyzerCollector against a fixture gateway context whose JSON adds a system name, a
 * redundancy status, one module and one datasource to the sample fixture. One test checks how
 * these values reach the snapshot, and that the heap average covers only the latest window of
 * refreshes. The other test returns null for three managers and checks that only their parts of
 * the snapshot come back empty.
 */
package com.zentevo.gateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import launcher.FixtureGatewayContext;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyzerCollectorTest {

    private static JsonObject fixture() throws Exception {
        // A deep copy, so the added members stay out of the fixture object that the sample context
        // holds.
        JsonObject root = TestSupport.sampleContext().getFixture().deepCopy();
        root.add("system", JsonParser.parseString("{\"systemName\": \"gw-test\", \"dataDir\": \"data\"}"));
        root.add("redundancy", JsonParser.parseString("{\"role\": \"Independent\", \"state\": \"Running\"}"));
        root.add("modules", JsonParser.parseString("[{\"id\": \"m.one\", \"name\": \"One\", \"version\": \"1.2.3\","
                + " \"state\": \"RUNNING\", \"stateMinutesAgo\": 5}]"));
        root.add("datasources", JsonParser.parseString("[{\"name\": \"DB\", \"status\": \"Faulted\","
                + " \"activeConnections\": 3, \"maxConnections\": 8}]"));
        return root;
    }

    @Test
    void readsTheGatewayOnFirstUseAndAveragesOverTheWindow() throws Exception {
        AnalyzerCollector collector = new AnalyzerCollector(new FixtureGatewayContext(fixture()));
        GatewayAnalyzerSnapshot first = collector.getSnapshot();
        // The first getSnapshot reads the gateway, and the second returns that same object because
        // refresh has not been called.
        assertSame(first, collector.getSnapshot());
        // The fixture's redundancy role surfaces as redundancyState, and its state becomes the
        // gateway state.
        assertEquals(Map.of("contextName", "gw-test", "state", "Running", "redundancyState", "Independent"),
                Map.of("contextName", first.getGateway().getContextName(), "state", first.getGateway().getState(),
                        "redundancyState", first.getGateway().getRedundancyState()));
        // stateMinutesAgo from the fixture is not part of the module map.
        assertEquals(List.of(Map.of("id", "m.one", "name", "One", "version", "1.2.3", "state", "RUNNING")),
                first.toMap().get("modules"));
        assertEquals(List.of(Map.of("name", "DB", "status", "Faulted", "activeConnections", 3, "maxConnections", 8)),
                first.toMap().get("datasources"));

        List<Double> heap = new ArrayList<>();
        GatewayAnalyzerSnapshot last = first;
        // Runs three more refreshes than the window holds, so the oldest three heap readings must
        // drop out of the average. With a window of 5, for example, eight readings are taken and
        // only the last five are averaged.
        for (int i = 0; i < AnalyzerCollector.AVERAGE_WINDOW + 3; i++) {
            collector.refresh();
            last = collector.getSnapshot();
            heap.add(last.getResources().getHeapMemory().getCurrent());
        }
        assertTrue(last.getTimestamp() >= first.getTimestamp());
        double expected = heap.subList(3, heap.size()).stream().mapToDouble(Double::doubleValue).average().orElseThrow();
        assertEquals(expected, last.getResources().getHeapMemory().getAverage(), 1e-9);
        assertNotNull(last.getResources().getDisk().getCurrent());
    }

    @Test
    void missingManagersLeaveTheirPartsEmpty() throws Exception {
        // Overrides only the module, datasource and redundancy managers, leaving the system data
        // readable.
        FixtureGatewayContext context = new FixtureGatewayContext(fixture()) {
            @Override
            public ModuleManager getModuleManager() {
                return null;
            }

            @Override
            public DatasourceManager getDatasourceManager() {
                return null;
            }

            @Override
            public RedundancyManager getRedundancyManager() {
                return null;
            }
        };
        GatewayAnalyzerSnapshot snapshot = new AnalyzerCollector(context).getSnapshot();
        assertEquals(List.of(), snapshot.getModules());
        assertEquals(List.of(), snapshot.getDatasources());
        // Without a redundancy manager the state is null, while the context name from the system
        // data is still set.
        assertNull(snapshot.getGateway().getState());
        assertEquals("gw-test", snapshot.getGateway().getContextName());
    }
}
