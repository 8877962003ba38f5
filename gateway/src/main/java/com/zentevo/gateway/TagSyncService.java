/*
 * Publishes analyzer results as tags in a managed tag provider named gwAnalyzer. start obtains the
 * provider and schedules tick every five seconds; tick checks the settings and the configured
 * interval, then syncTags refreshes the collector, builds a payload, flattens it into
 * slash-separated tag paths and writes each value with Good quality. The appliedDataTypes map
 * records each configured path and its type, and the write loop and removal helpers share it, so
 * tags are reconfigured only when their type changes and removed paths are forgotten. In trial
 * mode a reduced set of status and health tags is published and other recorded tags are removed.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.zentevo.gateway.config.TagSyncSettingsConfig;
import com.zentevo.gateway.config.TagSyncSettingsHandler;
import com.zentevo.gateway.config.TagSyncSettingsTypeMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagSyncService {
    private static final Logger LOG = LoggerFactory.getLogger(TagSyncService.class);
    private static final String PROVIDER_NAME = "gwAnalyzer";
    /**
     * Serves both as the scheduling period and as the floor for the configured interval, so a
     * configured 2 seconds is raised to 5.
     */
    private static final int MIN_SYNC_INTERVAL_SECONDS = 5;
    /**
     * Paths that removeStaleTags keeps in trial mode. Matching is by prefix as well as equality,
     * so the entries ending in a slash cover whole folders and lastResult/status also covers any
     * longer path starting with that text.
     */
    private static final Set<String> IGNORED_TAG_PATHS = Set.of(
            "status/",
            "health/",
            "trial/",
            "lastResult/generatedAt",
            "lastResult/status",
            "lastResult/health",
            "lastResult/trialMode",
            "lastResult/limitedOutput"
    );

    private final GatewayContext context;
    private final Supplier<AnalyzerCollector> collectorSupplier;
    private final Supplier<AnalysisPackageService> analysisSupplier;
    private final Supplier<TagSyncSettingsHandler> settingsSupplier;
    /**
     * Maps each path to the data type last configured for it. Only this service's writes fill it,
     * so tags created in the provider by anything else are invisible to the removal helpers.
     */
    private final Map<String, DataType> appliedDataTypes = new ConcurrentHashMap<>();

    private volatile ManagedTagProvider tagProvider;
    private volatile ScheduledFuture<?> scheduledTick;
    /**
     * Time of the last successful sync; 0 makes the next tick sync at once.
     */
    private volatile long lastSyncMillis;
    /**
     * Guards against overlapping ticks; tick sets it on entry and clears it in its finally block.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set after the first cleanup so legacy removal runs once per service instance.
     */
    private volatile boolean legacyTagsCleaned = false;
    private volatile Boolean lastTrialMode;

    public TagSyncService(GatewayContext context,
                          Supplier<AnalyzerCollector> collectorSupplier,
                          Supplier<AnalysisPackageService> analysisSupplier,
                          Supplier<TagSyncSettingsHandler> settingsSupplier) {
        this.context = context;
        this.collectorSupplier = collectorSupplier;
        this.analysisSupplier = analysisSupplier;
        this.settingsSupplier = settingsSupplier;
    }

    /**
     * Obtains the provider up front, then schedules tick with a fixed delay, so a slow sync pushes
     * the next tick back instead of stacking runs. The first tick runs five seconds after start.
     */
    public void start() {
        provider();
        scheduledTick = context.getScheduledExecutorService().scheduleWithFixedDelay(
                this::tick, MIN_SYNC_INTERVAL_SECONDS, MIN_SYNC_INTERVAL_SECONDS, TimeUnit.SECONDS);
        LOG.debug("gwAnalyzer tag sync service started (provider='{}').", PROVIDER_NAME);
    }

    /**
     * Cancels with interruption allowed; the cached provider and appliedDataTypes are kept, so a
     * later start reuses them.
     */
    public void stop() {
        ScheduledFuture<?> task = scheduledTick;
        if (task != null) {
            task.cancel(true);
            scheduledTick = null;
        }
        LOG.debug("gwAnalyzer tag sync service stopped (provider='{}').", PROVIDER_NAME);
    }

    /**
     * Zeroing the timestamp makes the next tick, within five seconds, sync regardless of the
     * configured interval.
     */
    public void resetSyncTimer() {
        lastSyncMillis = 0L;
    }

    /**
     * Runs every five seconds but syncs only once the configured interval has passed: with an
     * interval of 30 seconds roughly every sixth tick syncs. Exceptions are logged and swallowed
     * because an exception escaping a scheduleWithFixedDelay task stops all further runs.
     */
    private void tick() {
        if (!running.compareAndSet(false, true)) {
            LOG.warn("gwAnalyzer tag sync tick skipped: previous run still active.");
            return;
        }
        try {
            TagSyncSettingsConfig settings = settings();
            // When disabled, the tick returns before touching the provider; the finally block
            // still clears the running flag.
            if (!settings.gwAnalyzerTagSyncEnabled()) {
                return;
            }

            int intervalSeconds = Math.max(MIN_SYNC_INTERVAL_SECONDS, settings.gwAnalyzerTagSyncIntervalSeconds());
            long now = System.currentTimeMillis();
            if ((now - lastSyncMillis) < intervalSeconds * 1000L) {
                return;
            }

            // The timestamp is set only after syncTags returns, so a failed sync is retried on the
            // next tick instead of after a full interval.
            syncTags();
            lastSyncMillis = now;
        } catch (Exception e) {
            LOG.error("gwAnalyzer tag sync tick failed.", e);
        } finally {
            running.set(false);
        }
    }

    /**
     * Order matters: legacy tags are removed first, the collector is refreshed before the payload
     * is built, and in trial mode stale tags are removed before the trial set is written, so only
     * kept paths and the new trial tags remain.
     */
    private void syncTags() {
        ManagedTagProvider provider = provider();
        cleanupLegacyTags(provider);

        AnalyzerCollector collector = collector();
        AnalysisPackageService analysis = analysisService();
        boolean trialMode = TrialModeDetector.isTrialMode(context);

        collector.refresh();
        Map<String, Object> payload = analysis.buildPayload(collector.getSnapshot(), analysis.defaultOptions(), true);
        if (trialMode) {
            removeStaleTags(provider);
        }
        Map<String, Object> flattenedTags = trialMode
                ? buildTrialTags(payload, analysis)
                : buildStandardTags(payload);
        lastTrialMode = trialMode;

        Date now = new Date();
        // Each entry's key is sanitized, any ancestor recorded as a value tag is removed so the
        // path can become a folder, the type is configured only when it differs from the recorded
        // one, and the value is written with the timestamp shared by every tag in this sync.
        for (Map.Entry<String, Object> entry : flattenedTags.entrySet()) {
            String path = sanitizePath(entry.getKey());
            removeParentTags(provider, path);
            Object value = entry.getValue();
            DataType desiredType = dataTypeOf(value);
            DataType currentType = appliedDataTypes.get(path);
            // A leaf whose type changes, for example from null, which maps to String, to a Double,
            // triggers configureTag again before the update.
            if (currentType == null || currentType != desiredType) {
                provider.configureTag(path, desiredType);
                appliedDataTypes.put(path, desiredType);
            }
            provider.updateValue(path, value, QualityCode.Good, now);
        }

        LOG.debug("gwAnalyzer tag sync updated {} tags in provider '{}'.", flattenedTags.size(), PROVIDER_NAME);
    }

    /**
     * Maps inside inventory and analysis become nested tag folders through flattenInto, while each
     * lastResult entry holds JSON text of a whole section. trial/mode and trial/limitedOutput are
     * written as false so any tags left from trial mode are overwritten.
     */
    private Map<String, Object> buildStandardTags(Map<String, Object> payload) {
        Map<String, Object> flattenedTags = new LinkedHashMap<>();
        flattenInto("inventory", payload.get("inventory"), flattenedTags);
        flattenInto("analysis", payload.get("analysis"), flattenedTags);
        flattenInto("status/generatedAt", payload.get("generatedAt"), flattenedTags);
        flattenInto("status/schemaVersion", payload.get("schemaVersion"), flattenedTags);
        flattenInto("status/moduleVersion", payload.get("moduleVersion"), flattenedTags);
        flattenInto("status/gatewayVersion", payload.get("gatewayVersion"), flattenedTags);
        flattenedTags.put("trial/mode", false);
        flattenedTags.put("trial/limitedOutput", false);

        flattenedTags.put("lastResult/payload", toJsonText(payload));
        flattenedTags.put("lastResult/inventory", toJsonText(payload.get("inventory")));
        flattenedTags.put("lastResult/analysis", toJsonText(payload.get("analysis")));
        flattenedTags.put("lastResult/monitors", toJsonText(payload.get("monitors")));
        Object analysisSection = payload.get("analysis");
        // findings is read only when the analysis section is a map; otherwise the tag holds the
        // text {}.
        Object findings = analysisSection instanceof Map<?, ?> map ? map.get("findings") : null;
        flattenedTags.put("lastResult/findings", toJsonText(findings));
        // String.valueOf turns a missing timestamp into the text null rather than an empty value.
        flattenedTags.put("lastResult/generatedAt", String.valueOf(payload.get("generatedAt")));
        return flattenedTags;
    }

    /**
     * Reads only the versions, timestamp, overall health score and findings count from the
     * payload; a findings entry that is missing or not a list counts as 0. The health JSON also
     * carries analysis.telemetry(), or an empty map when the service is null.
     */
    private Map<String, Object> buildTrialTags(Map<String, Object> payload, AnalysisPackageService analysis) {
        Map<String, Object> flattenedTags = new LinkedHashMap<>();
        Object generatedAt = payload.get("generatedAt");
        Object schemaVersion = payload.get("schemaVersion");
        Object moduleVersion = payload.get("moduleVersion");
        Object gatewayVersion = payload.get("gatewayVersion");
        Object overallHealthScore = payload.get("analysis") instanceof Map<?, ?> analysisMap
                ? analysisMap.get("overallHealthScore") : null;
        Integer findingsCount;
        if (payload.get("analysis") instanceof Map<?, ?> analysisMap
                && analysisMap.get("findings") instanceof List<?> findings) {
            findingsCount = findings.size();
        } else {
            findingsCount = 0;
        }

        flattenedTags.put("status/generatedAt", generatedAt);
        flattenedTags.put("status/schemaVersion", schemaVersion);
        flattenedTags.put("status/moduleVersion", moduleVersion);
        flattenedTags.put("status/gatewayVersion", gatewayVersion);
        flattenedTags.put("health/overallHealthScore", overallHealthScore);
        flattenedTags.put("health/findingsCount", findingsCount);
        flattenedTags.put("trial/mode", true);
        flattenedTags.put("trial/limitedOutput", true);

        flattenedTags.put("lastResult/generatedAt", String.valueOf(generatedAt));
        // LinkedHashMap takes the null of a missing version, timestamp or health score; the JSON
        // text leaves such a key out. findingsCount is always set and defaults to 0.
        Map<String, Object> lastStatus = new LinkedHashMap<>();
        lastStatus.put("generatedAt", generatedAt);
        lastStatus.put("schemaVersion", schemaVersion);
        lastStatus.put("moduleVersion", moduleVersion);
        lastStatus.put("gatewayVersion", gatewayVersion);
        flattenedTags.put("lastResult/status", toJsonText(lastStatus));
        Map<String, Object> lastHealth = new LinkedHashMap<>();
        lastHealth.put("overallHealthScore", overallHealthScore);
        lastHealth.put("findingsCount", findingsCount);
        lastHealth.put("telemetry", analysis != null ? analysis.telemetry() : Map.of());
        flattenedTags.put("lastResult/health", toJsonText(lastHealth));
        flattenedTags.put("lastResult/trialMode", "true");
        flattenedTags.put("lastResult/limitedOutput", "true");
        return flattenedTags;
    }

    /**
     * Iterates a copy of the keys because entries are removed from appliedDataTypes inside the
     * loop. A failing removeTag is ignored and the path is still forgotten, so it is not tried
     * again.
     */
    private void removeStaleTags(ManagedTagProvider provider) {
        // In trial mode, every tag is removed except the paths kept for trial mode.
        for (String path : Set.copyOf(appliedDataTypes.keySet())) {
            if (isIgnoredPath(path)) {
                continue;
            }
            try {
                provider.removeTag(path);
            } catch (Exception ignored) {
            }
            appliedDataTypes.remove(path);
        }
    }

    /**
     * Example: status/generatedAt is kept through the status/ entry; null or blank paths are never
     * kept.
     */
    private boolean isIgnoredPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        for (String ignored : IGNORED_TAG_PATHS) {
            if (path.equals(ignored) || path.startsWith(ignored)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a fixed list of old analysis paths, ignoring failures, and marks the cleanup done
     * even if some removals threw. When removeTag throws, that path also stays in
     * appliedDataTypes.
     */
    private void cleanupLegacyTags(ManagedTagProvider provider) {
        if (legacyTagsCleaned) {
            return;
        }
        for (String path : List.of(
                "analysis/system", "analysis/user", "analysis/security", "analysis/alarm",
                "analysis/audit", "analysis/project", "analysis/redundancy",
                "analysis/network", "analysis/store_forward", "analysis/storeForward")) {
            try {
                provider.removeTag(path);
                appliedDataTypes.remove(path);
            } catch (Exception ignored) {
            }
        }
        legacyTagsCleaned = true;
    }

    /**
     * Builds each ancestor of the path and removes those recorded as value tags, so a path that
     * once held a value can become a folder. For a/b/c the ancestors a and a/b are checked; a path
     * with no slash has none.
     */
    private void removeParentTags(ManagedTagProvider provider, String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        String[] parts = path.split("/");
        if (parts.length < 2) {
            return;
        }
        List<String> parents = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                builder.append('/');
            }
            builder.append(parts[i]);
            parents.add(builder.toString());
        }
        for (String parent : parents) {
            if (appliedDataTypes.get(parent) == null) {
                continue;
            }
            try {
                provider.removeTag(parent);
            } catch (Exception ignored) {
            }
            appliedDataTypes.remove(parent);
        }
    }

    /**
     * Recursively expands maps into one entry per leaf, joining sanitized keys with slashes:
     * inventory holding gateway holding name x becomes inventory/gateway/name = x. Lists become
     * JSON text under an items key, scalars and Dates are kept as they are, and anything else
     * becomes its string form. A null still produces an entry, while an empty map produces none.
     */
    private void flattenInto(String path, Object value, Map<String, Object> tags) {
        if (value == null) {
            tags.put(path, null);
            return;
        }

        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String childKey = sanitizeSegment(String.valueOf(entry.getKey()));
                flattenInto(path + "/" + childKey, entry.getValue(), tags);
            }
            return;
        }

        if (value instanceof List<?> list) {
            tags.put(path, new JSONObject(Map.of("items", list)).toString());
            return;
        }

        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date) {
            tags.put(path, value);
            return;
        }

        tags.put(path, String.valueOf(value));
    }

    /**
     * Caches the provider after the first lookup. The configuration persists tags and allows
     * deletion, matching the removeTag calls in this class, and turns default write handling off.
     */
    private ManagedTagProvider provider() {
        ManagedTagProvider existing = tagProvider;
        if (existing != null) {
            return existing;
        }
        ManagedTagProvider created = context.getTagManager().getOrCreateManagedProvider(
                ManagedTagProviderConfiguration.builder(PROVIDER_NAME)
                        .allowTagCustomization(true)
                        .allowTagDeletion(true)
                        .persistTags(true)
                        .allowDefaultWriteHandling(false)
                        .build());
        tagProvider = created;
        return created;
    }

    private AnalyzerCollector collector() {
        AnalyzerCollector collector = collectorSupplier.get();
        if (collector == null) {
            throw new IllegalStateException("Gateway Analyzer collector is not initialized.");
        }
        return collector;
    }

    private AnalysisPackageService analysisService() {
        AnalysisPackageService analysisService = analysisSupplier.get();
        if (analysisService == null) {
            throw new IllegalStateException("Gateway Analyzer analysis package service is not initialized.");
        }
        return analysisService;
    }

    /**
     * Falls back to TagSyncSettingsTypeMeta.DEFAULT when there is no handler or no resource, so
     * tick never works with null settings.
     */
    private TagSyncSettingsConfig settings() {
        TagSyncSettingsHandler handler = settingsSupplier.get();
        TagSyncSettingsConfig config = handler != null ? handler.getResource() : null;
        return config != null ? config : TagSyncSettingsTypeMeta.DEFAULT;
    }

    /**
     * Maps each boxed number to its matching tag type. Other Number types such as BigDecimal map
     * to Float8, and null maps to String, so a null leaf gets a String tag.
     */
    private static DataType dataTypeOf(Object value) {
        if (value == null) {
            return DataType.String;
        }
        if (value instanceof Boolean) {
            return DataType.Boolean;
        }
        if (value instanceof Byte) {
            return DataType.Int1;
        }
        if (value instanceof Short) {
            return DataType.Int2;
        }
        if (value instanceof Integer) {
            return DataType.Int4;
        }
        if (value instanceof Long) {
            return DataType.Int8;
        }
        if (value instanceof Float) {
            return DataType.Float4;
        }
        if (value instanceof Double) {
            return DataType.Float8;
        }
        if (value instanceof Number) {
            return DataType.Float8;
        }
        if (value instanceof Date) {
            return DataType.DateTime;
        }
        return DataType.String;
    }

    /**
     * The result is always a JSON object: null gives {}, a list is wrapped under an items key, and
     * a scalar 5 becomes {"value":5}.
     */
    private static String toJsonText(Object value) {
        if (value == null) {
            return "{}";
        }
        if (value instanceof Map<?, ?> map) {
            return new JSONObject(map).toString();
        }
        if (value instanceof List<?> list) {
            return new JSONObject(Map.of("items", list)).toString();
        }
        return new JSONObject(Map.of("value", value)).toString();
    }

    /**
     * split drops trailing empty segments, so a/b/ becomes a/b, while an empty middle segment
     * becomes value, so a//b becomes a/value/b.
     */
    private static String sanitizePath(String path) {
        String[] parts = path.split("/");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('/');
            }
            builder.append(sanitizeSegment(parts[i]));
        }
        return builder.toString();
    }

    /**
     * Replaces every character outside ASCII letters, digits and underscore, so gateway-name
     * becomes gateway_name, and an empty key becomes value. Distinct keys can collide, as a-b and
     * a.b both become a_b, and the later one wins in the tag map.
     */
    private static String sanitizeSegment(String value) {
        String normalized = value == null ? "" : value.replaceAll("[^a-zA-Z0-9_]", "_");
        return normalized.isBlank() ? "value" : normalized;
    }
}
