/*
 * Tests the module's scripting functions by wiring a GatewayHook to the sample fixture context,
 * letting it register its script module with a fresh ScriptManager, and then calling the
 * registered object directly. One hook, module and context are set up once in @BeforeAll and
 * shared by every test, and @AfterAll shuts the hook down. Most tests compare a function's output
 * with what the fixture context itself reports, or check the trial-mode redaction of the export
 * functions. The last test builds an unregistered stub instead and expects every function to
 * refuse with the Gateway-scope guidance text.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.zentevo.common.GatewayAnalyzerConstants;
import com.zentevo.common.GatewayAnalyzerScriptStubs;
import launcher.FixtureGatewayContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each scripting function through the module GatewayHook registers, on the sample fixture. */
class ScriptFunctionsTest {
    private static GatewayHook hook;
    private static GatewayAnalyzerScriptStubs system;
    private static FixtureGatewayContext context;

    @BeforeAll
    static void register() throws Exception {
        context = FixtureGatewayContext.loadSample();
        hook = new GatewayHook();
        hook.setup(context);
        ScriptManager manager = new ScriptManager();
        // The hook puts its module into this manager, and getScriptModule fetches it back under
        // the module's constant name.
        hook.initializeScriptManager(manager);
        // The cast requires the registered module to be a GatewayAnalyzerScriptStubs; any other
        // type throws ClassCastException here and every test in the class fails before running.
        system = (GatewayAnalyzerScriptStubs) manager.getScriptModule(GatewayAnalyzerConstants.SCRIPT_MODULE);
    }

    @AfterAll
    static void stop() {
        hook.shutdown();
    }

    @Test
    void getSnapshotHoldsTheGatewayIdentity() {
        Map<String, Object> snapshot = system.getSnapshot();
        assertEquals(context.getSystemManager().getSystemName(), ((Map<?, ?>) snapshot.get("gateway")).get("contextName"));
        assertTrue(snapshot.keySet().containsAll(List.of("timestamp", "resources", "modules", "datasources")));
    }

    @Test
    void getSystemResourcesGivesFivePercentReadings() {
        Map<String, Object> resources = system.getSystemResources();
        // Copying the key set into a list makes the check order-sensitive, so the map must iterate
        // in exactly this order, not merely contain these keys.
        assertEquals(List.of("processCpu", "systemCpu", "heapMemory", "physicalMemory", "disk"), List.copyOf(resources.keySet()));
        double heap = (Double) ((Map<?, ?>) resources.get("heapMemory")).get("current");
        // A heap reading is a percentage, so the expected range is above 0 and at most 100.
        assertTrue(heap > 0.0 && heap <= 100.0, "heap " + heap);
    }

    @Test
    void getModulesListsTheInstalledModules() {
        // Both sides are mapped to ordered lists of module ids, so the functions must list modules
        // in the module manager's order.
        assertEquals(context.getModuleManager().getModules().stream().map(m -> m.getInfo().getId()).toList(),
                system.getModules().stream().map(m -> m.get("id")).toList());
    }

    @Test
    void getDatasourcesListsTheConnections() {
        assertEquals(context.getDatasourceManager().getDatasources().stream().map(d -> d.getName()).toList(),
                system.getDatasources().stream().map(d -> d.get("name")).toList());
    }

    @Test
    void refreshTakesANewerSnapshot() throws Exception {
        long before = (Long) system.getSnapshot().get("timestamp");
        // The pause lets the clock advance so that the strictly-greater check on the refreshed
        // timestamp can pass.
        Thread.sleep(5);
        assertTrue((Long) system.refresh().get("timestamp") > before);
    }

    @Test
    void getExportDataIsTheTrialReportInTrialMode() {
        Map<String, Object> data = system.getExportData();
        assertEquals(true, data.get("trialMode"));
        assertTrue(((String) data.get("message")).startsWith("Trial mode: detailed output is redacted."));
        Map<?, ?> gateway = (Map<?, ?>) ((Map<?, ?>) data.get("inventory")).get("gateway");
        // Redaction reaches nested lists too: the first datasource's name in the inventory is
        // masked to "****".
        assertEquals("****", ((Map<?, ?>) ((List<?>) gateway.get("datasources")).get(0)).get("name"));
    }

    @Test
    void getExportJsonIsTheTrialReportText() {
        JSONObject json = new JSONObject(system.getExportJson());
        assertTrue(json.getBoolean("trialMode"));
        assertTrue(json.getString("message").startsWith("Trial mode: detailed output is redacted."));
        // Parsing the returned text with org.json checks that the JSON string carries the same
        // redaction as the map, down to inventory.user.default.totalNumUsers.
        assertEquals("****", json.getJSONObject("inventory").getJSONObject("user").getJSONObject("default").get("totalNumUsers"));
    }

    @Test
    void otherScopesGetTheGuidanceText() {
        // Built directly rather than fetched from the hook, so it stands for the stub that scopes
        // other than Gateway see.
        GatewayAnalyzerScriptStubs stubs = new GatewayAnalyzerScriptStubs();
        for (Executable call : List.<Executable>of(stubs::getSnapshot, stubs::getSystemResources, stubs::getModules,
                stubs::getDatasources, stubs::refresh, stubs::getExportData, stubs::getExportJson)) {
            assertTrue(assertThrows(UnsupportedOperationException.class, call).getMessage()
                    .startsWith("Gateway Analyzer scripting functions are only available in Gateway scope."));
        }
    }
}
