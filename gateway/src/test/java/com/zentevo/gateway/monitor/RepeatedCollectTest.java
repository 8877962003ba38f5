/*
 * Each test loads a fresh sample fixture, builds one monitor on it and calls collect twice, then
 * reads nested values from the result with the shared map helper. The session test removes one
 * session between the calls; the tag test changes nothing between them.
 */
package com.zentevo.gateway.monitor;

import launcher.FixtureGatewayContext;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.zentevo.gateway.monitor.NewMonitorsTest.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** A second collect on the sample fixture, where a monitor carries state from the first. */
class RepeatedCollectTest {

    @Test
    void sessionChurnComparesWithThePreviousSample() throws Exception {
        FixtureGatewayContext context = FixtureGatewayContext.loadSample();
        SessionMonitor monitor = new SessionMonitor(context, null);
        monitor.collect();
        // Dropping the first session makes the second sample one session smaller, so both the
        // per-sample delta and the running total are expected to be 1, the first as an int and the
        // second as a long.
        context.getGatewaySessionManager().findSessions().remove(0);
        Map<String, Object> churn = map(monitor.collect(), "sessions", "sessionChurn");
        assertEquals(1, churn.get("deltaSinceLastSample"));
        assertEquals(1L, churn.get("cumulativeDelta"));
    }

    @Test
    void cachedBrowseKeepsTheUdtSummary() throws Exception {
        TagMonitor monitor = new TagMonitor(FixtureGatewayContext.loadSample(), null);
        Object first = map(monitor.collect(), "tags", "udtSummary");
        // equals checks that the second summary matches the first by value, not that it is the
        // same object.
        assertEquals(first, map(monitor.collect(), "tags", "udtSummary"));
        assertEquals(1, map(first).get("udtInstanceCount"));
    }
}
