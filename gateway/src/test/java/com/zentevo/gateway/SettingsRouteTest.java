/*
 * Registers the analysis routes against the sample fixture, then invokes the GET and POST handlers
 * for /settings directly, using a proxied request and a capturing fake response. GET must expose
 * every component of the three default settings records under that component's own name. It must
 * also return the fixture's datasource and tag-provider names, the session scopes and the trial
 * flags. POST in trial mode must answer 403 and leave each handler's resource as the very default
 * instance. It must also never call the save callback.
 */
package com.zentevo.gateway;

import com.google.gson.JsonElement;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.datasource.Datasource;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;
import com.zentevo.gateway.config.AutoExportSettingsHandler;
import com.zentevo.gateway.config.AutoExportSettingsTypeMeta;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsTypeMeta;
import com.zentevo.gateway.routes.AnalysisRoutes;
import launcher.FixtureGatewayContext;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class SettingsRouteTest {

    @Test
    void getReportsDefaultsAndNamesAndPostIsLockedInTrialMode() throws Exception {
        FixtureGatewayContext context = TestSupport.sampleContext();
        AnalysisExportSettingsHandler analysis = new AnalysisExportSettingsHandler(context);
        AutoExportSettingsHandler autoExport = new AutoExportSettingsHandler(context);
        TagSyncSettingsHandler tagSync = new TagSyncSettingsHandler(context);
        AtomicBoolean saved = new AtomicBoolean();
        RouteGroup routes = new RouteGroup();
        // Each dependency is supplied lazily through a lambda; the last one records whether a save
        // was attempted, which the POST check reads afterwards.
        new AnalysisRoutes(() -> null, () -> null, () -> analysis, () -> autoExport, () -> tagSync, () -> context,
                () -> context.getDatasourceManager().getDatasources().stream().map(Datasource::getName).toList(),
                () -> context.getTagManager().getTagProviders().stream().map(TagProvider::getName).toList(),
                () -> saved.set(true)).registerRoutes(routes);

        Map<String, Object> got = call(routes, HttpMethod.GET, null, new TestSupport.FakeResponse()).toMap();
        for (Record defaults : List.of(AnalysisExportSettingsTypeMeta.DEFAULT, AutoExportSettingsTypeMeta.DEFAULT,
                TagSyncSettingsTypeMeta.DEFAULT)) {
            // Reflection over the record components means a component added to any of the three
            // settings records is checked automatically. All three share one flat response map, so
            // a name used in two records must have equal defaults.
            for (RecordComponent component : defaults.getClass().getRecordComponents()) {
                assertEquals(component.getAccessor().invoke(defaults), got.get(component.getName()), component.getName());
            }
        }
        assertEquals(namesOf("datasources"), got.get("availableDatasources"));
        assertEquals(namesOf("tagProviders"), got.get("availableTagProviders"));
        assertEquals(List.of("ALL", "VISION", "PERSPECTIVE", "DESIGNER"), got.get("availableSessionScopes"));
        assertEquals(true, got.get("trialMode"));
        assertEquals(true, got.get("settingsLocked"));

        TestSupport.FakeResponse response = new TestSupport.FakeResponse();
        // The body asks to change two settings, so a handler that applied it would replace the
        // defaults checked below.
        JSONObject refused = call(routes, HttpMethod.POST,
                "{\"includeTagMonitor\": false, \"gwAnalyzerTagSyncIntervalSeconds\": 60}", response);
        assertEquals(403, response.status);
        assertEquals("Settings are locked in trial mode.", response.message);
        assertEquals(false, refused.get("ok"));
        // assertSame checks identity, so even an equal but newly built record would fail: the
        // handler must still hold the DEFAULT object itself.
        assertSame(AnalysisExportSettingsTypeMeta.DEFAULT, analysis.getResource());
        assertSame(TagSyncSettingsTypeMeta.DEFAULT, tagSync.getResource());
        assertFalse(saved.get());
    }

    private static JSONObject call(RouteGroup routes, HttpMethod method, String body, TestSupport.FakeResponse response)
            throws Exception {
        // Takes the first route matching both path and method; orElseThrow fails the test if
        // /settings is not registered for that method.
        RouteGroup.Route route = routes.getRoutes().stream()
                .filter(r -> r.path().equals("/settings") && r.method() == method).findFirst().orElseThrow();
        // No parameters or headers are sent; the handler's return value is expected to be an
        // org.json JSONObject.
        return (JSONObject) route.handler().handle(TestSupport.request(method, Map.of(), Map.of(), body), response.proxy);
    }

    /**
     * Reads the names straight from the raw fixture JSON, in array order, giving a source
     * independent of the managers that the route queried.
     */
    private static List<String> namesOf(String section) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement entry : TestSupport.sampleContext().getFixture().getAsJsonArray(section)) {
            names.add(entry.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
