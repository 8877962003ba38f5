/*
 * Registers the Gateway Analyzer's HTTP routes on an Ignition RouteGroup: an export download,
 * reading and saving settings, analysis by GET or POST, a monitor catalog and aggregate metrics.
 * The constructor only stores suppliers and a reload callback. registerRoutes passes them to
 * handler objects from the export package without calling get(), so the collector, service,
 * settings handlers and context need not exist when routes are mounted, and each handler decides
 * when to resolve them. Every route carries OpenAPI metadata under one group and tag, and the POST
 * request schemas and examples come from the static JSON builders at the end.
 */
package com.zentevo.gateway.routes;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.jsonschema.JsonType;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.PermissionType;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.AnalysisPackageService;
import com.zentevo.gateway.AnalyzerCollector;
import com.zentevo.gateway.config.AnalysisExportSettingsHandler;
import com.zentevo.gateway.config.AutoExportSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.export.AnalysisExportRoute;
import com.zentevo.gateway.export.AnalysisExportDownloadRoute;
import com.zentevo.gateway.export.AnalyzerSettingsRouteHandler;
import com.zentevo.gateway.export.MonitorCatalogRoute;
import com.zentevo.gateway.export.ResourceSummaryRoute;

import java.util.List;
import java.util.function.Supplier;

public class AnalysisRoutes {

  /**
   * Used only as the OpenAPI group name passed to addOpenApiGroup; it does not affect route paths.
   */
  private static final String GROUP_NAME = "GatewayAnalyzer";
  /**
   * Serves both as the tag of the OpenAPI group and as the tag on all seven routes, so changing it
   * here moves them all together and keeps them under the registered group.
   */
  private static final String ROUTE_TAG = "analysis";

  /**
   * None of these suppliers is called in this class; each is handed as is to one or more route
   * handlers, so whatever they return is fetched only when a handler asks for it.
   */
  private final Supplier<AnalyzerCollector> collectorSupplier;
  private final Supplier<AnalysisPackageService> serviceSupplier;
  private final Supplier<AnalysisExportSettingsHandler> analysisSettingsSupplier;
  private final Supplier<AutoExportSettingsHandler> autoExportSettingsSupplier;
  private final Supplier<TagSyncSettingsHandler> tagSyncSettingsSupplier;
  private final Supplier<GatewayContext> contextSupplier;
  /**
   * These two lists are used only by AnalyzerSettingsRouteHandler, which gets them on both
   * settings routes.
   */
  private final Supplier<List<String>> datasourceNamesSupplier;
  private final Supplier<List<String>> tagProviderNamesSupplier;
  /**
   * Passed only to the two settings handlers; this class never runs it, so when it runs, if at
   * all, is up to AnalyzerSettingsRouteHandler.
   */
  private final Runnable reloadAction;

  /**
   * Stores its arguments without null checks or calls, so a supplier that is null or not yet ready
   * only fails once a handler uses it.
   */
  public AnalysisRoutes(
      Supplier<AnalyzerCollector> collectorSupplier,
      Supplier<AnalysisPackageService> serviceSupplier,
      Supplier<AnalysisExportSettingsHandler> analysisSettingsSupplier,
      Supplier<AutoExportSettingsHandler> autoExportSettingsSupplier,
      Supplier<TagSyncSettingsHandler> tagSyncSettingsSupplier,
      Supplier<GatewayContext> contextSupplier,
      Supplier<List<String>> datasourceNamesSupplier,
      Supplier<List<String>> tagProviderNamesSupplier,
      Runnable reloadAction) {
    this.collectorSupplier = collectorSupplier;
    this.serviceSupplier = serviceSupplier;
    this.analysisSettingsSupplier = analysisSettingsSupplier;
    this.autoExportSettingsSupplier = autoExportSettingsSupplier;
    this.tagSyncSettingsSupplier = tagSyncSettingsSupplier;
    this.contextSupplier = contextSupplier;
    this.datasourceNamesSupplier = datasourceNamesSupplier;
    this.tagProviderNamesSupplier = tagProviderNamesSupplier;
    this.reloadAction = reloadAction;
  }

  /**
   * Mounts seven routes on the given group, each built as newRoute, method, content type,
   * permission, OpenAPI, handler, then mount(). GET routes require READ. Both POST routes require
   * WRITE and accept only application/json, including POST /analysis, which only builds a payload.
   * A fresh handler object is created for every route, even when two routes share a handler class.
   */
  public void registerRoutes(RouteGroup group) {
    // Registers the group and tag before any route refers to ROUTE_TAG in its OpenAPI block.
    group.addOpenApiGroup(GROUP_NAME, ROUTE_TAG);

    // Served by AnalysisExportDownloadRoute, not the AnalysisExportRoute behind /analysis, though both
    // take the same four suppliers. The content type is octet-stream for both json and csv output.
    // Query defaults go through JsonParser, so string defaults need inner quotes and booleans take
    // none.
    group
        .newRoute("/export")
        .method(HttpMethod.GET)
        .type("application/octet-stream")
        .requirePermission(PermissionType.READ)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Export Gateway Analyzer payload")
                    .description(
                        "Generate and download analyzer export payload in JSON or CSV-ZIP format.")
                    .queryParameter(
                        "format",
                        "Export format: json or csv.",
                        false,
                        JsonType.STRING,
                        JsonParser.parseString("\"json\""))
                    .queryParameter(
                        "refresh",
                        "Collect a fresh snapshot before exporting.",
                        false,
                        JsonType.BOOLEAN,
                        JsonParser.parseString("false"))
                    .queryParameter(
                        "include",
                        "Comma-separated monitor keys to include.",
                        false,
                        JsonType.STRING,
                        JsonParser.parseString("\"databaseMonitor,resourceMonitor,scriptMonitor\""))
                    .queryParameter(
                        "includeGatewaySnapshot",
                        "Include gateway snapshot inventory section.",
                        false,
                        JsonType.BOOLEAN,
                        JsonParser.parseString("true"))
                    .response(200, "Success. Returns file download payload.")
                    .response(400, "Bad request. Invalid query parameters.")
                    .response(500, "Server error. Export failed."))
        .handler(
            new AnalysisExportDownloadRoute(
                collectorSupplier, serviceSupplier, analysisSettingsSupplier, contextSupplier))
        .mount();

    // GET and POST /settings use the same handler class with identical arguments, so any split
    // between reading and saving happens inside AnalyzerSettingsRouteHandler; they are separate
    // instances, so fields inside one are not shared with the other. Only 200 and 500 are
    // documented here, since the GET takes no input.
    group
        .newRoute("/settings")
        .method(HttpMethod.GET)
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Get analyzer settings")
                    .description(
                        "Return current Gateway Analyzer settings payload used by gateway pages and runtime services.")
                    .response(200, "Success. Returns effective settings payload.")
                    .response(500, "Server error. Failed to load settings."))
        .handler(
            new AnalyzerSettingsRouteHandler(
                analysisSettingsSupplier,
                autoExportSettingsSupplier,
                tagSyncSettingsSupplier,
                datasourceNamesSupplier,
                tagProviderNamesSupplier,
                contextSupplier,
                reloadAction))
        .mount();

    // The request body schema and example come from settingsSchema and defaultSettings, and the
    // body is documented as required. The 400 response is documentation only; the handler sets the
    // real status.
    group
        .newRoute("/settings")
        .method(HttpMethod.POST)
        .type("application/json")
        .acceptedTypes("application/json")
        .requirePermission(PermissionType.WRITE)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Save analyzer settings")
                    .description(
                        "Persist analyzer settings, auto-export settings, and tag-sync settings.")
                    .requestBody(
                        "Analyzer settings payload.",
                        true,
                        "application/json",
                        settingsSchema(),
                        defaultSettings())
                    .response(200, "Success. Settings saved and effective payload returned.")
                    .response(400, "Bad request. Invalid settings payload.")
                    .response(500, "Server error. Failed to save settings."))
        .handler(
            new AnalyzerSettingsRouteHandler(
                analysisSettingsSupplier,
                autoExportSettingsSupplier,
                tagSyncSettingsSupplier,
                datasourceNamesSupplier,
                tagProviderNamesSupplier,
                contextSupplier,
                reloadAction))
        .mount();

    // Uses the same handler class as POST /analysis and the same four suppliers as /export, but a
    // different class, AnalysisExportRoute. The include default lists three monitor keys, one
    // fewer than the POST example from defaultAnalysisRequest. No 400 is documented for this GET,
    // unlike /export.
    group
        .newRoute("/analysis")
        .method(HttpMethod.GET)
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Get analysis payload")
                    .description(
                        "Generate analyzer payload for Summary/Analysis pages. Supports monitor filtering and optional refresh.")
                    .queryParameter(
                        "refresh",
                        "Collect a fresh snapshot before analysis.",
                        false,
                        JsonType.BOOLEAN,
                        JsonParser.parseString("false"))
                    .queryParameter(
                        "include",
                        "Comma-separated monitor keys to include.",
                        false,
                        JsonType.STRING,
                        JsonParser.parseString("\"databaseMonitor,resourceMonitor,scriptMonitor\""))
                    .queryParameter(
                        "includeGatewaySnapshot",
                        "Include gateway snapshot in inventory output.",
                        false,
                        JsonType.BOOLEAN,
                        JsonParser.parseString("true"))
                    .response(200, "Success. Returns analysis payload wrapper.")
                    .response(500, "Server error. Failed to build analysis payload."))
        .handler(
            new AnalysisExportRoute(
                collectorSupplier, serviceSupplier, analysisSettingsSupplier, contextSupplier))
        .mount();

    // Gets its options from a JSON body shaped by analysisRequestSchema rather than from query
    // parameters; previousJson and customRulesJson are typed as strings, so nested JSON must be
    // sent escaped inside a string. It requires WRITE permission even though it only returns a
    // payload.
    group
        .newRoute("/analysis")
        .method(HttpMethod.POST)
        .type("application/json")
        .acceptedTypes("application/json")
        .requirePermission(PermissionType.WRITE)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Get analysis payload (POST)")
                    .description(
                        "Generate analyzer payload with request body options for included monitors, previous payload, and custom rules.")
                    .requestBody(
                        "Analysis request payload.",
                        true,
                        "application/json",
                        analysisRequestSchema(),
                        defaultAnalysisRequest())
                    .response(200, "Success. Returns analysis payload wrapper.")
                    .response(400, "Bad request. Invalid request payload.")
                    .response(500, "Server error. Failed to build analysis payload."))
        .handler(
            new AnalysisExportRoute(
                collectorSupplier, serviceSupplier, analysisSettingsSupplier, contextSupplier))
        .mount();

    // Only the analysis settings supplier reaches this handler; it gets neither the collector nor
    // the service.
    group
        .newRoute("/analysis/monitors")
        .method(HttpMethod.GET)
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Get monitor dictionary")
                    .description(
                        "Return monitor key dictionary and available output field catalog for monitor settings UI.")
                    .response(200, "Success. Returns monitor dictionary payload.")
                    .response(500, "Server error. Failed to load monitor dictionary."))
        .handler(new MonitorCatalogRoute(analysisSettingsSupplier))
        .mount();

    // Only the package service supplier reaches this handler, so the aggregates come from whatever
    // that service holds, not from a fresh collection.
    group
        .newRoute("/analysis/aggregates")
        .method(HttpMethod.GET)
        .type("application/json")
        .requirePermission(PermissionType.READ)
        .openApi(
            openApi ->
                openApi
                    .tag(ROUTE_TAG)
                    .summary("Get aggregate metrics")
                    .description(
                        "Return aggregate metrics computed from latest analyzer snapshot, such as average resource load values.")
                    .response(200, "Success. Returns aggregate metrics.")
                    .response(500, "Server error. Failed to compute aggregate metrics."))
        .handler(new ResourceSummaryRoute(serviceSupplier))
        .mount();
  }

  /**
   * Builds the OpenAPI schema for the POST /settings body from a literal: 25 properties with no
   * required list, so every field is documented as optional. Only snapshotStorageMode has an enum,
   * restricting it to "disk" or "memory"; other strings such as tagScanMode are unconstrained
   * here.
   */
  private static JsonObject settingsSchema() {
    String json =
        "{\n"
            + "  \"type\": \"object\",\n"
            + "  \"properties\": {\n"
            + "    \"monitorTimeoutMs\": { \"type\": \"integer\" },\n"
            + "    \"snapshotRetentionCount\": { \"type\": \"integer\" },\n"
            + "    \"snapshotStorageMode\": { \"type\": \"string\", \"enum\": [\"disk\", \"memory\"] },\n"
            + "    \"timestampTimeZone\": { \"type\": \"string\" },\n"
            + "    \"timestampZoneId\": { \"type\": \"string\" },\n"
            + "    \"includeDatabaseMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeResourceMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeScriptMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeSessionMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeSystemMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeTagMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeUserMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeSecurityMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeAlarmMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeAuditMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeProjectMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeRedundancyMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeNetworkMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"includeStoreForwardMonitor\": { \"type\": \"boolean\" },\n"
            + "    \"tagScanMode\": { \"type\": \"string\" },\n"
            + "    \"tagConfigFetchMode\": { \"type\": \"string\" },\n"
            + "    \"tagBrowseCacheMs\": { \"type\": \"integer\" },\n"
            + "    \"tagConfigTargetedLimit\": { \"type\": \"integer\" },\n"
            + "    \"gwAnalyzerTagSyncEnabled\": { \"type\": \"boolean\" },\n"
            + "    \"gwAnalyzerTagSyncIntervalSeconds\": { \"type\": \"integer\" }\n"
            + "  }\n"
            + "}\n";
    // Parsing runs each time registerRoutes builds the route; a syntax error in the literal throws
    // while routes are being mounted, and a non-object root would fail in getAsJsonObject.
    return JsonParser.parseString(json).getAsJsonObject();
  }

  /**
   * Example body for POST /settings, with one value for each of the 25 settingsSchema properties
   * and the same type for each. It is a fixed literal, independent of the DEFAULT constants in the
   * TypeMeta classes, so changing those defaults does not change this example.
   */
  private static JsonObject defaultSettings() {
    String json =
        "{\n"
            + "  \"monitorTimeoutMs\": 30000,\n"
            + "  \"snapshotRetentionCount\": 10,\n"
            + "  \"snapshotStorageMode\": \"disk\",\n"
            + "  \"timestampTimeZone\": \"named\",\n"
            + "  \"timestampZoneId\": \"Europe/Ljubljana\",\n"
            + "  \"includeDatabaseMonitor\": true,\n"
            + "  \"includeResourceMonitor\": true,\n"
            + "  \"includeScriptMonitor\": true,\n"
            + "  \"includeSessionMonitor\": true,\n"
            + "  \"includeSystemMonitor\": true,\n"
            + "  \"includeTagMonitor\": true,\n"
            + "  \"includeUserMonitor\": true,\n"
            + "  \"includeSecurityMonitor\": true,\n"
            + "  \"includeAlarmMonitor\": true,\n"
            + "  \"includeAuditMonitor\": true,\n"
            + "  \"includeProjectMonitor\": true,\n"
            + "  \"includeRedundancyMonitor\": true,\n"
            + "  \"includeNetworkMonitor\": true,\n"
            + "  \"includeStoreForwardMonitor\": true,\n"
            + "  \"tagScanMode\": \"incremental\",\n"
            + "  \"tagConfigFetchMode\": \"targeted\",\n"
            + "  \"tagBrowseCacheMs\": 120000,\n"
            + "  \"tagConfigTargetedLimit\": 5000,\n"
            + "  \"gwAnalyzerTagSyncEnabled\": true,\n"
            + "  \"gwAnalyzerTagSyncIntervalSeconds\": 30\n"
            + "}\n";
    return JsonParser.parseString(json).getAsJsonObject();
  }

  /**
   * Schema for the POST /analysis body: two booleans, an array of monitor key strings, and two
   * string fields carrying JSON text. It has no required list, so each field is documented as
   * optional.
   */
  private static JsonObject analysisRequestSchema() {
    String json =
        "{\n"
            + "  \"type\": \"object\",\n"
            + "  \"properties\": {\n"
            + "    \"refresh\": { \"type\": \"boolean\" },\n"
            + "    \"includeGatewaySnapshot\": { \"type\": \"boolean\" },\n"
            + "    \"includedMonitors\": {\n"
            + "      \"type\": \"array\",\n"
            + "      \"items\": { \"type\": \"string\" }\n"
            + "    },\n"
            + "    \"previousJson\": { \"type\": \"string\" },\n"
            + "    \"customRulesJson\": { \"type\": \"string\" }\n"
            + "  }\n"
            + "}\n";
    return JsonParser.parseString(json).getAsJsonObject();
  }

  /**
   * Example POST /analysis body that turns off refresh, keeps the gateway snapshot and names four
   * monitors, adding tagMonitor to the three keys used by the include query default. Both
   * JSON-text fields are empty strings.
   */
  private static JsonObject defaultAnalysisRequest() {
    String json =
        "{\n"
            + "  \"refresh\": false,\n"
            + "  \"includeGatewaySnapshot\": true,\n"
            + "  \"includedMonitors\": [\"databaseMonitor\", \"resourceMonitor\", \"scriptMonitor\", \"tagMonitor\"],\n"
            + "  \"previousJson\": \"\",\n"
            + "  \"customRulesJson\": \"\"\n"
            + "}\n";
    // Like the other builders, this returns a new JsonObject on each call, so routes never share
    // or change one instance.
    return JsonParser.parseString(json).getAsJsonObject();
  }
}
