/*
 * Starts a GatewayHook on the sample fixture context and inspects the component and delegate
 * registries of the Perspective context it fills. open() creates a chart's model delegate with an
 * event sink that records every fired event into fired, then starts it, so the tests can follow
 * the license events each instance pushes. The tests cover the registration of ten charts, the
 * license push on open, which incoming event gets an answer, silence after an instance shuts down,
 * and removal of everything on hook shutdown.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.inductiveautomation.perspective.common.api.PaletteEntry;
import com.inductiveautomation.perspective.gateway.api.Component;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegate;
import com.inductiveautomation.perspective.gateway.api.ComponentModelDelegateRegistry;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.messages.EventFiredMsg;
import launcher.FixtureGatewayContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ChartComponentsTest {
    private static final String BAR = "com.zentevo.UltraCharts.BarChart";

    /**
     * A LicenseState made with its no-argument constructor; every license event in these tests
     * carries false for it.
     */
    private final LicenseState trialExpired = new LicenseState();
    private GatewayHook hook;
    private PerspectiveContext perspective;
    /**
     * JUnit creates a new test instance for each method, so this list starts empty in each test.
     */
    private final List<Component.FiredEvent> fired = new ArrayList<>();

    /**
     * setup receives the context and startup the license state before any test reads the
     * registries.
     */
    @BeforeEach
    void start() throws Exception {
        FixtureGatewayContext ctx = FixtureGatewayContext.loadSample();
        hook = new GatewayHook();
        hook.setup(ctx);
        hook.startup(trialExpired);
        perspective = PerspectiveContext.get(ctx);
    }

    private ComponentModelDelegate open(String type) {
        // orElseThrow fails the test at once when no factory is registered for the type.
        ComponentModelDelegate delegate = perspective.getComponentModelDelegateRegistry().getFactory(type).orElseThrow()
                .create(new Component(type, fired::add));
        delegate.startup();
        return delegate;
    }

    /**
     * Asserts that the event is a license-change event, then reads the licenseState flag from its
     * JSON payload.
     */
    private static boolean licenseState(Component.FiredEvent event) {
        assertEquals("license-change-event", event.eventName());
        return event.payload().toGson().getAsJsonObject().get("licenseState").getAsBoolean();
    }

    @Test
    void startupRegistersTenChartsWithPaletteEntriesAndDelegates() {
        Map<String, ComponentDescriptor> byId = perspective.getComponentRegistry().getComponents().stream()
                .collect(Collectors.toMap(ComponentDescriptor::id, d -> d));
        assertEquals(Stream.of("PlotChart", "RuleChart", "D3Chart", "BarChart", "LineAreaChart", "DotChart",
                        "NetworkChart", "DensityChart", "GeometricChart", "SankeyChart")
                .map(n -> "com.zentevo.UltraCharts." + n).collect(Collectors.toSet()), byId.keySet());
        byId.values().forEach(d -> {
            assertTrue(perspective.getComponentModelDelegateRegistry().getFactory(d.id()).isPresent(), d.id());
            // Each chart declares exactly two events.
            assertEquals(2, d.events().size(), d.id());
        });
        List<PaletteEntry> plot = byId.get("com.zentevo.UltraCharts.PlotChart").paletteEntries();
        List<PaletteEntry> rule = byId.get("com.zentevo.UltraCharts.RuleChart").paletteEntries();
        assertEquals(8, plot.size());
        assertEquals(6, rule.size());
        // skip(1) leaves the first PlotChart entry unchecked; every other Plot and Rule entry must
        // carry props.
        Stream.concat(plot.stream().skip(1), rule.stream()).forEach(e -> assertNotNull(e.props(), e.id()));
    }

    @Test
    void openingAnInstancePushesTheLicenseFlag() {
        open(BAR);
        assertEquals(1, fired.size());
        assertEquals("model", fired.get(0).scope());
        assertFalse(licenseState(fired.get(0)));
    }

    @Test
    void onlyRequestLicenseStatusIsAnswered() {
        ComponentModelDelegate delegate = open(BAR);
        // Drops the push from startup so that only answers to the events below are counted.
        fired.clear();
        delegate.handleEvent(new EventFiredMsg("onSelect", new JsonObject()));
        assertTrue(fired.isEmpty());
        delegate.handleEvent(new EventFiredMsg("request-license-status", new JsonObject()));
        assertEquals(1, fired.size());
        assertFalse(licenseState(fired.get(0)));
    }

    @Test
    void closedInstanceGetsNothingMore() {
        open(BAR).shutdown();
        // Cleared after shutdown so that any event counted could only come from the license
        // change.
        fired.clear();
        hook.notifyLicenseStateChanged(trialExpired);
        assertTrue(fired.isEmpty());
    }

    @Test
    void shutdownRemovesEveryComponentAndDelegate() {
        // The ids are read before shutdown, since the registry is empty afterwards.
        List<String> ids = perspective.getComponentRegistry().getComponents().stream().map(ComponentDescriptor::id).toList();
        hook.shutdown();
        assertTrue(perspective.getComponentRegistry().getComponents().isEmpty());
        ComponentModelDelegateRegistry delegates = perspective.getComponentModelDelegateRegistry();
        ids.forEach(id -> assertTrue(delegates.getFactory(id).isEmpty(), id));
    }
}
