/*
 * Checks RequestAuth.authorize with and without a token in the gatewayAnalyzer.apiToken system
 * property, and ExportFileNamer.buildFileName under different naming settings for a fixed snapshot
 * time. The token test sets the property after a first call and clears it in finally, so the
 * property is read at each call and the other tests run without a token.
 */
package com.zentevo.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestAuthAndFileNameTest {

    @Test
    void aConfiguredTokenRefusesRequestsWithoutIt() {
        TestSupport.FakeResponse open = new TestSupport.FakeResponse();
        // With no token configured, a request without an Authorization header is let through.
        assertTrue(RequestAuth.authorize(TestSupport.request(HttpMethod.GET, Map.of(), Map.of(), null), open.proxy));

        System.setProperty("gatewayAnalyzer.apiToken", "s3cret");
        try {
            TestSupport.FakeResponse refused = new TestSupport.FakeResponse();
            assertFalse(RequestAuth.authorize(TestSupport.request(HttpMethod.GET, Map.of(),
                    Map.of("Authorization", "Bearer wrong"), null), refused.proxy));
            assertEquals(401, refused.status);
            assertEquals("Unauthorized", refused.message);

            TestSupport.FakeResponse allowed = new TestSupport.FakeResponse();
            assertTrue(RequestAuth.authorize(TestSupport.request(HttpMethod.GET, Map.of(),
                    Map.of("Authorization", "Bearer s3cret"), null), allowed.proxy));
            assertEquals(200, allowed.status);
        } finally {
            System.clearProperty("gatewayAnalyzer.apiToken");
        }
    }

    @Test
    void fileNamesFollowTheNamingSettings() throws Exception {
        GatewayAnalyzerSnapshot snapshot = new GatewayAnalyzerSnapshot();
        Instant taken = Instant.parse("2024-12-31T23:30:05Z");
        snapshot.setTimestamp(taken.toEpochMilli());

        // The default base name analysis-export, with only the date part as yyyyMMdd in UTC.
        assertEquals("analysis-export_20241231.json", ExportFileNamer.buildFileName("json", snapshot, null,
                TestSupport.settings(Map.of("timestampTimeZone", "UTC"))));
        // The base name is trimmed and its slash becomes an underscore. With time included, the
        // suffix is yyyyMMdd_HHmmss in the named zone, which is an hour ahead of UTC at this
        // instant, so both the hour and the day move on.
        assertEquals("plant_report_20250101_003005.csv", ExportFileNamer.buildFileName("csv", snapshot, null,
                TestSupport.settings(Map.of("exportFileBaseName", " plant/report ", "exportFilenameIncludeTime", true,
                        "timestampTimeZone", "named", "timestampZoneId", "Europe/Ljubljana"))));
        // A blank base name falls back to the default, and with the date switched off no suffix is
        // added.
        assertEquals("analysis-export.json", ExportFileNamer.buildFileName("json", snapshot, null,
                TestSupport.settings(Map.of("exportFileBaseName", "  ", "exportFilenameIncludeDate", false))));
        // Built with the JVM's default zone, so the expectation holds whatever zone the test
        // machine uses.
        String gatewayDate = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault()).format(taken);
        assertEquals("analysis-export_" + gatewayDate + ".json", ExportFileNamer.buildFileName("json", snapshot, null,
                TestSupport.settings(Map.of("timestampTimeZone", "gateway"))));
    }
}
