/*
 * Reduces a gateway report to a trial-mode view. The report is copied and flagged, and its
 * analysis section is rebuilt with a fixed message, a health summary, monitor basics, a filtered
 * inventory and a trimmed nested analysis tree. The inventory filter walks the tree building
 * dotted paths, with "[]" marking list items. It masks any subtree matched by the deny set or by
 * name heuristics, and keeps a leaf only if its path is allowed. Findings and actions are capped
 * at five each, and monitor basics can also be exported as a CSV inside a zip. No method here
 * writes into the maps it is given; every result is a new map or list.
 */
package com.zentevo.gateway;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TrialModeRedactor
{
    private static final String TRIAL_MESSAGE =
        "Trial mode: detailed output is redacted. Basic monitor values are available.";
    /**
     * Replaces masked leaves and also whole denied subtrees, so a map or list in the input can
     * come out as this plain string.
     */
    private static final String REDACTED_VALUE = "****";
    /**
     * Both caps keep the first five items in iteration order; limitFindings applies one and
     * limitActions the other.
     */
    private static final int MAX_FINDINGS = 5;
    private static final int MAX_ACTIONS = 5;

    private TrialModeRedactor()
    {
    }

    /**
     * Shallow-copies the top-level report, sets trialMode, and replaces its "analysis" entry with
     * a trial report built from it. A null report, or a missing or non-map analysis, still yields
     * trialMode plus an analysis built from an empty map.
     */
    public static Map<String, Object> applyTrialMode(Map<String, Object> report,
                                                     AnalysisPackageService analysisService)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        if (report != null)
        {
            // Only the top level is copied, so entries other than analysis are the caller's own
            // objects.
            out.putAll(report);
        }
        out.put("trialMode", true);

        Map<String, Object> analysis = asStringKeyedMap(out.get("analysis"));
        out.put("analysis", buildTrialReport(analysis, analysisService));
        return out;
    }

    /**
     * Gives exactly trialMode, message, health and empty monitors and inventory maps, because an
     * empty input has no nested analysis to trim.
     */
    public static Map<String, Object> emptyTrialReport(AnalysisPackageService analysisService)
    {
        return buildTrialReport(Map.of(), analysisService);
    }

    /**
     * Works on a deep copy, so keys other than those set below pass through unchanged while
     * monitors, inventory and a nested analysis map are replaced with reduced versions.
     */
    public static Map<String, Object> buildTrialReport(Map<String, Object> analysis,
                                                       AnalysisPackageService analysisService)
    {
        Map<String, Object> trimmed = deepCopyMap(analysis);
        trimmed.put("trialMode", true);
        trimmed.put("message", TRIAL_MESSAGE);
        // Without a service the health entry is an empty map rather than being left out.
        trimmed.put("health", analysisService != null ? analysisService.healthSummary() : Map.of());
        // A missing or non-map monitors or inventory entry is turned into an empty map here.
        trimmed.put("monitors", pickMonitorBasics(asStringKeyedMap(trimmed.get("monitors"))));
        trimmed.put("inventory", redactInventory(asStringKeyedMap(trimmed.get("inventory"))));

        // The nested analysis entry is rewritten only when it is a non-empty map. Any other value,
        // such as a list, stays as deep-copied.
        Map<String, Object> analysisIntel = asStringKeyedMap(trimmed.get("analysis"));
        if (!analysisIntel.isEmpty())
        {
            trimmed.put("analysis", trimAnalysis(analysisIntel));
        }
        return trimmed;
    }

    /**
     * Builds a zip archive holding a single CSV with the basic monitor values.
     * Returns an empty array if the archive cannot be written.
     */
    public static byte[] monitorBasicsCsv(Map<String, Object> report)
    {
        // A null report or a non-map monitors entry still produces a valid zip whose CSV holds
        // only the header row.
        Map<String, Object> monitors = asStringKeyedMap(report != null ? report.get("monitors") : null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos, StandardCharsets.UTF_8))
        {
            zos.putNextEntry(new ZipEntry("monitor_basics.csv"));
            StringBuilder sb = new StringBuilder();
            sb.append("monitor,status,durationMs,warningCount,recordCount,error\n");
            for (Map.Entry<String, Object> monitorEntry : monitors.entrySet())
            {
                // A monitor whose value is not a map still gets a row, with every column after the
                // name empty; pickMonitorBasics drops such monitors instead.
                Map<String, Object> monitor = asStringKeyedMap(monitorEntry.getValue());
                sb.append(escapeCsv(monitorEntry.getKey())).append(',')
                  .append(escapeCsv(stringOrEmpty(monitor.get("status")))).append(',')
                  .append(escapeCsv(stringOrEmpty(monitor.get("durationMs")))).append(',')
                  .append(escapeCsv(stringOrEmpty(monitor.get("warningCount")))).append(',')
                  .append(escapeCsv(stringOrEmpty(monitor.get("recordCount")))).append(',')
                  .append(escapeCsv(stringOrEmpty(monitor.get("error")))).append('\n');
            }
            zos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        catch (Exception ignored)
        {
            return new byte[0];
        }
        // Read only after try-with-resources has closed the zip stream, which finishes the archive
        // by writing its trailing directory. Reading inside the block would return an incomplete
        // archive.
        return bos.toByteArray();
    }

    /**
     * Keeps up to five fields per monitor in input order. Monitors whose value is not a map, or is
     * an empty map, are left out entirely.
     */
    private static Map<String, Object> pickMonitorBasics(Map<String, Object> monitors)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : monitors.entrySet())
        {
            Map<String, Object> monitor = asStringKeyedMap(entry.getValue());
            if (monitor.isEmpty())
            {
                continue;
            }
            Map<String, Object> basic = new LinkedHashMap<>();
            copyIfPresent(monitor, basic, "status");
            copyIfPresent(monitor, basic, "durationMs");
            copyIfPresent(monitor, basic, "warningCount");
            copyIfPresent(monitor, basic, "recordCount");
            copyIfPresent(monitor, basic, "error");
            out.put(entry.getKey(), basic);
        }
        return out;
    }

    // Leaf values are kept only on allowed paths; denied paths are masked outright.
    private static Map<String, Object> redactInventory(Map<String, Object> inventory)
    {
        // Both sets are rebuilt on every call. Deny is tested before allow at every level, so a
        // path listed in both, such as tag.tags or script.gwScripts.items[].project, comes out
        // masked.
        Set<String> allowSet = new HashSet<>();
        Set<String> denySet = new HashSet<>();

        // Listing a container such as totals admits every leaf beneath it through the "totals."
        // prefix. List items get a "[]" suffix rather than a dot, so entries like
        // system.modules[].name are needed to let fields of list elements through.
        allowSet.add("totals");
        allowSet.add("totals.tags");
        allowSet.add("totals.projects");
        allowSet.add("totals.datasources");
        allowSet.add("totals.sessions");
        allowSet.add("totals.users");
        allowSet.add("totals.scripts");
        allowSet.add("system.gateway");
        allowSet.add("system.gateway.name");
        allowSet.add("system.gateway.gatewayName");
        allowSet.add("system.gateway.contextName");
        allowSet.add("system.gateway.state");
        allowSet.add("system.system");
        allowSet.add("system.system.gatewayState");
        allowSet.add("system.system.uptime");
        allowSet.add("system.modules");
        allowSet.add("system.modules[].name");
        allowSet.add("system.modules[].state");
        allowSet.add("system.modules[].faultCause");
        allowSet.add("system.projects");
        allowSet.add("system.projects.total");
        allowSet.add("system.projects.names");
        allowSet.add("system.projects.projectNames");
        allowSet.add("system.projects.active");
        allowSet.add("system.projects.running");
        allowSet.add("system.threads");
        allowSet.add("system.threads.threadCount");
        allowSet.add("system.threads.daemonThreadCount");
        allowSet.add("system.threads.peakThreadCount");
        allowSet.add("resource.system.cpu.cpuUsage");
        allowSet.add("resource.system.memory.memoryUsage");
        allowSet.add("resource.system.disk.diskUsage");
        allowSet.add("session.sessions.sessionsVision");
        allowSet.add("session.sessions.sessionsPerspective");
        allowSet.add("session.sessions.sessionsDesigner");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails");
        allowSet.add("database.dbDiag.throughput");
        allowSet.add("database.dbDiag.throughputTimeUnit");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails[].dbName");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails[].datasourceName");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails[].status");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails[].activeConnections");
        allowSet.add("database.dbDiag.ignitionDatasourceDetails[].maxConnections");
        allowSet.add("database.dbDiag.datasourceConfigurationReview");
        allowSet.add("database.dbDiag.datasourceConfigurationReview[].dbName");
        allowSet.add("database.dbDiag.datasourceConfigurationReview[].datasourceName");
        allowSet.add("database.dbDiag.datasourceConfigurationReview[].status");
        allowSet.add("tag.meta");
        allowSet.add("tag.meta.totalTags");
        allowSet.add("tag.meta.total");
        allowSet.add("tag.meta.providerCount");
        allowSet.add("tag.meta.providers");
        allowSet.add("tag.meta.providerNames");
        allowSet.add("tag.summary");
        allowSet.add("tag.summary.totalTags");
        allowSet.add("tag.summary.providerCount");
        allowSet.add("tag.providers");
        allowSet.add("tag.providers[].name");
        allowSet.add("tag.providers[].providerName");
        allowSet.add("tag.providers[].tagCount");
        allowSet.add("tag.providerOverview");
        allowSet.add("tag.providerOverview[].name");
        allowSet.add("tag.providerOverview[].providerName");
        allowSet.add("tag.providerOverview[].tagCount");
        allowSet.add("tag.tags");
        allowSet.add("project.projects");
        allowSet.add("project.projects[].name");
        allowSet.add("project.projects[].projectName");
        // A list of plain values here gets item path project.projectNames[], which matches no
        // entry by equality or dotted prefix, so its items are masked. By contrast,
        // system.projects.names[] passes through the system.projects prefix.
        allowSet.add("project.projectNames");
        allowSet.add("project.names");
        allowSet.add("script.gwScripts");
        allowSet.add("script.gwScripts.meta");
        allowSet.add("script.gwScripts.meta.totalScripts");
        allowSet.add("script.gwScripts.meta.count");
        allowSet.add("script.gwScripts.items");
        allowSet.add("script.gwScripts.items[].name");
        allowSet.add("script.gwScripts.items[].project");
        allowSet.add("user.users");
        allowSet.add("user.users[].userSource");
        allowSet.add("security.roles");
        allowSet.add("security.userSources");
        allowSet.add("security.userSources[].name");
        allowSet.add("network.summary");
        allowSet.add("network.summary.connected");
        allowSet.add("network.summary.disconnected");
        allowSet.add("redundancy.summary");
        allowSet.add("redundancy.summary.state");
        allowSet.add("storeForward.summary");
        allowSet.add("storeForward.summary.pending");
        allowSet.add("alarm.counts");
        allowSet.add("alarm.counts.highPriority");
        allowSet.add("alarm.counts.pipelines");
        allowSet.add("alarm.counts.active");
        allowSet.add("alarm.counts.journal");
        allowSet.add("alarm.counts.shelved");

        // A deny entry masks the path itself and everything below it, whether reached by "." or by
        // "[]". For example, tag.tags also covers tag.tags[].name.
        denySet.add("resource.projectInventory.duplicateResources.resources");
        denySet.add("resource.projectInventory.projectSizeEstimates");
        denySet.add("script.qualityAnalysis.scriptInventoryFlat");
        denySet.add("database.dbDiag.slowQueryIndicators");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].throughput");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].activeConnections");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].maxConnections");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].activeQueries");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].activeQueryCount");
        denySet.add("system.threads.threads");
        denySet.add("system.threads.threadDump");
        denySet.add("system.threads.details");
        denySet.add("system.jvm");
        denySet.add("system.runtime");
        denySet.add("system.executor");
        denySet.add("system.executors");
        denySet.add("database.dbDiag.slowQueries");
        denySet.add("database.dbDiag.queryText");
        denySet.add("database.dbDiag.query");
        denySet.add("database.dbDiag.sql");
        denySet.add("script.gwScripts.items[].code");
        denySet.add("script.gwScripts.items[].script");
        denySet.add("script.gwScripts.items[].body");
        denySet.add("script.gwScripts.items[].source");
        denySet.add("script.gwScripts.items[].resourcePath");
        denySet.add("script.gwScripts.items[].fullPath");
        denySet.add("security.userSources[].details");
        denySet.add("security.userSources[].configuration");
        denySet.add("security.userSources[].config");
        denySet.add("security.roles[].permissions");
        denySet.add("security.roles[].resources");
        denySet.add("security.roles[].securityLevels");
        denySet.add("security.authProfiles");
        denySet.add("security.identityProviders");
        denySet.add("security.identityProviders[].configuration");
        denySet.add("security.scopes");
        denySet.add("security.scopeMappings");
        denySet.add("security.securityZones[].rules");
        denySet.add("security.securityZones[].conditions");
        denySet.add("security.securityZones[].configuration");
        denySet.add("security.authentication");
        denySet.add("security.authorization");
        denySet.add("security.tokens");
        denySet.add("security.certificates");
        denySet.add("security.keystore");
        denySet.add("security.truststore");
        denySet.add("security.apiKeys");
        denySet.add("security.passwordPolicy");
        denySet.add("security.sessionPolicy");
        denySet.add("network.connections[].host");
        denySet.add("network.connections[].hostname");
        denySet.add("network.connections[].address");
        denySet.add("network.connections[].ip");
        denySet.add("network.connections[].port");
        denySet.add("network.connections[].endpoint");
        denySet.add("network.connections[].url");
        denySet.add("network.connections[].uri");
        denySet.add("network.connections[].path");
        denySet.add("network.links[].host");
        denySet.add("network.links[].address");
        denySet.add("network.links[].ip");
        denySet.add("network.links[].port");
        denySet.add("network.links[].endpoint");
        denySet.add("network.peers[].host");
        denySet.add("network.peers[].address");
        denySet.add("network.peers[].ip");
        denySet.add("network.peers[].port");
        denySet.add("network.gatewayNetwork");
        denySet.add("network.topology");
        denySet.add("network.routes");
        denySet.add("network.endpoints");
        denySet.add("system.gateway.homeDirectory");
        denySet.add("system.paths");
        denySet.add("system.directories");
        denySet.add("system.files");
        denySet.add("resource.system.disk.path");
        denySet.add("resource.system.disk.mount");
        denySet.add("resource.system.disk.mountPoint");
        denySet.add("project.projects[].resourcePath");
        denySet.add("project.projects[].projectPath");
        denySet.add("database.dbDiag.ignitionDatasourceDetails[].connectionUrl");
        denySet.add("database.dbDiag.ignitionDatasourceDetails[].jdbcUrl");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].connectionUrl");
        denySet.add("database.dbDiag.datasourceConfigurationReview[].jdbcUrl");
        denySet.add("database.dbDiag.engine");
        denySet.add("database.dbDiag.version");
        denySet.add("database.dbDiag.capabilities");
        denySet.add("database.dbDiag.configuration");
        denySet.add("database.dbDiag.config");
        denySet.add("alarm.events");
        denySet.add("alarm.activeEvents");
        denySet.add("alarm.history");
        denySet.add("alarm.eventHistory");
        denySet.add("alarm.details");
        denySet.add("alarm.pipelines");
        denySet.add("alarm.notifications");
        denySet.add("alarm.journal");
        denySet.add("alarm.journalRows");
        denySet.add("alarm.journalEntries");
        denySet.add("audit.events");
        denySet.add("audit.records");
        denySet.add("audit.history");
        denySet.add("audit.eventHistory");
        denySet.add("audit.details");
        denySet.add("audit.payload");
        denySet.add("audit.raw");
        denySet.add("audit.rawEvents");
        denySet.add("audit.entries");
        denySet.add("audit.entryList");
        denySet.add("script.gwScripts.items[].project");
        denySet.add("user.users[].username");
        denySet.add("security.roles[].name");
        denySet.add("tag.tags");
        denySet.add("network.peers[].name");
        denySet.add("network.peers[].label");

        return filterTree(inventory, "", allowSet, denySet);
    }

    /**
     * Builds a new map with each key passed through String.valueOf, so keys whose string forms
     * match collapse into one and the last value wins. Values are not copied, and any non-map
     * input, null included, gives an immutable empty map.
     */
    private static Map<String, Object> asStringKeyedMap(Object value)
    {
        if (value instanceof Map<?, ?> raw)
        {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet())
            {
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return out;
        }
        return Map.of();
    }

    private static void copyIfPresent(Map<String, Object> src,
                                      Map<String, Object> dst,
                                      String key)
    {
        // Uses containsKey, so a key mapped to null is copied as null while an absent key stays
        // absent.
        if (src.containsKey(key))
        {
            dst.put(key, src.get(key));
        }
    }

    private static String stringOrEmpty(Object value)
    {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Quotes a value only if it holds a comma, double quote, CR or LF, doubling inner quotes. For
     * example, a"b becomes "a""b", and null becomes an empty field.
     */
    static String escapeCsv(String value)
    {
        String v = value == null ? "" : value;
        if (!v.contains(",") && !v.contains("\"") && !v.contains("\n") && !v.contains("\r"))
        {
            return v;
        }
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    private static Map<String, Object> deepCopyMap(Map<String, Object> source)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        if (source == null)
        {
            return out;
        }
        for (Map.Entry<String, Object> entry : source.entrySet())
        {
            out.put(entry.getKey(), deepCopyValue(entry.getValue()));
        }
        return out;
    }

    /**
     * Recursively turns maps into LinkedHashMaps with string keys and turns every Collection, sets
     * included, into an ArrayList. Any other value, arrays included, is returned as the same
     * reference.
     */
    static Object deepCopyValue(Object source)
    {
        if (source instanceof Map<?, ?> map)
        {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                out.put(String.valueOf(entry.getKey()), deepCopyValue(entry.getValue()));
            }
            return out;
        }
        if (source instanceof Collection<?> list)
        {
            List<Object> out = new ArrayList<>();
            for (Object item : list)
            {
                out.add(deepCopyValue(item));
            }
            return out;
        }
        return source;
    }

    private static Map<String, Object> filterTree(Map<String, Object> source,
                                                  String path,
                                                  Set<String> allowSet,
                                                  Set<String> denySet)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet())
        {
            String key = entry.getKey();
            // The root call passes an empty path, so a top-level key is its own path and nested
            // keys are joined with dots, as in system.gateway.name.
            String fullPath = path.isEmpty() ? key : path + "." + key;
            out.put(key, filterValue(entry.getValue(), fullPath, allowSet, denySet));
        }
        return out;
    }

    private static Object filterValue(Object value,
                                      String path,
                                      Set<String> allowSet,
                                      Set<String> denySet)
    {
        // Deny is checked before looking at the value's type, so a denied map or list is replaced
        // whole by the mask string rather than descended into.
        if (isPathSensitive(path, denySet))
        {
            return REDACTED_VALUE;
        }

        if (value instanceof Map<?, ?> map)
        {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                // Keys are turned into strings first because filterTree takes a String-keyed map.
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return filterTree(copy, path, allowSet, denySet);
        }
        if (value instanceof Collection<?> list)
        {
            // List items share one path segment marked with "[]".
            String itemPath = path + "[]";
            List<Object> out = new ArrayList<>();
            for (Object item : list)
            {
                // A list nested in a list passes this path on again, so its items end in "[][]".
                out.add(filterValue(item, itemPath, allowSet, denySet));
            }
            return out;
        }

        // Only scalar leaves reach here, and a null leaf on a path that is not allowed also
        // becomes the mask string.
        return isPathAllowed(path, allowSet) ? value : REDACTED_VALUE;
    }

    private static boolean isPathAllowed(String path, Set<String> allowSet)
    {
        // Accepts an exact match or a prefix that ends at a dot. For example, totals admits
        // totals.tags.x but not totalsExtra or totals[].
        if (allowSet.contains(path))
        {
            return true;
        }
        for (String allowed : allowSet)
        {
            if (path.startsWith(allowed + "."))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isPathSensitive(String path, Set<String> denySet)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }
        for (String deny : denySet)
        {
            // The "[]" form lets a denied list path such as tag.tags cover its items, whose paths
            // start with tag.tags[].
            if (path.equals(deny) || path.startsWith(deny + ".") || path.startsWith(deny + "[]"))
            {
                return true;
            }
        }

        // The remaining rules are name heuristics on the lowercased path, applied anywhere in the
        // tree. Most need a leading dot, so they match only from the second segment on. The
        // contains tests match any segment that begins with the text, so .cert catches
        // certificates and .scope catches scopeMappings.
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".risklevel") || lowerPath.contains(".riskscore") || lowerPath.endsWith(".riskscores"))
        {
            return true;
        }
        // Both conditions must hold, as in x.risk.score or x.risk.scoreTrend.
        if (lowerPath.contains(".risk.") && lowerPath.contains("score"))
        {
            return true;
        }

        if (lowerPath.endsWith(".stacktrace") || lowerPath.endsWith(".stack") || lowerPath.endsWith(".threadDump".toLowerCase()))
        {
            return true;
        }
        // ".executor." and ".pool." need a segment after them, so a leaf named executor or pool is
        // not caught here, while a leaf named queue is.
        if (lowerPath.contains(".executor.") || lowerPath.contains(".pool.") || lowerPath.endsWith(".queue"))
        {
            return true;
        }

        if (lowerPath.endsWith(".sql") || lowerPath.endsWith(".querytext") || lowerPath.endsWith(".query") || lowerPath.endsWith(".statement"))
        {
            return true;
        }
        if (lowerPath.endsWith(".script") || lowerPath.endsWith(".code") || lowerPath.endsWith(".body"))
        {
            return true;
        }

        if (lowerPath.contains(".token") || lowerPath.contains(".apikey") || lowerPath.contains(".secret") || lowerPath.contains(".password"))
        {
            return true;
        }
        if (lowerPath.contains(".keystore") || lowerPath.contains(".truststore") || lowerPath.contains(".certificate") || lowerPath.contains(".cert"))
        {
            return true;
        }
        if (lowerPath.contains(".permission") || lowerPath.contains(".scope") || lowerPath.contains(".claim") || lowerPath.contains(".rule"))
        {
            return true;
        }
        // Requires .auth somewhere plus a config, profile or provider segment anywhere. For
        // example, x.auth.config is masked, while x.authProfiles alone is not.
        if (lowerPath.contains(".auth") && (lowerPath.contains(".config") || lowerPath.contains(".profile") || lowerPath.contains(".provider")))
        {
            return true;
        }

        if (lowerPath.endsWith(".host") || lowerPath.endsWith(".hostname") || lowerPath.endsWith(".ip") || lowerPath.endsWith(".address"))
        {
            return true;
        }
        if (lowerPath.endsWith(".port") || lowerPath.endsWith(".endpoint") || lowerPath.endsWith(".uri") || lowerPath.endsWith(".url"))
        {
            return true;
        }
        if (lowerPath.contains(".topology") || lowerPath.contains(".gatewaynetwork"))
        {
            return true;
        }

        if (lowerPath.endsWith(".path") || lowerPath.endsWith(".directory") || lowerPath.endsWith(".file"))
        {
            return true;
        }
        // This rule has no dot requirement, so any path containing both words, such as
        // system.gateway.homeDirectory, is masked.
        if (lowerPath.contains("home") && lowerPath.contains("directory"))
        {
            return true;
        }

        // Applies only when alarm or audit is an inner segment. A path that begins with alarm. or
        // audit. has no leading dot there and is not caught by this rule.
        if ((lowerPath.contains(".alarm.") || lowerPath.contains(".audit.")) && (lowerPath.endsWith(".details") || lowerPath.endsWith(".payload") || lowerPath.endsWith(".raw") || lowerPath.endsWith(".history") || lowerPath.endsWith(".events") || lowerPath.endsWith(".records")))
        {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the analysis tree recursively, matching keys case-insensitively at every depth.
     * Five named sections and risk keys are dropped, findings and actionCenter are capped wherever
     * they appear, and nested maps and map items in lists are trimmed the same way. Other values
     * are kept as they are.
     */
    private static Map<String, Object> trimAnalysis(Map<String, Object> analysis)
    {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : analysis.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            String lower = key == null ? "" : key.toLowerCase();
            if ("dependencygraph".equals(lower)
                || "baselines".equals(lower)
                || "customrulesevaluation".equals(lower)
                || "capacityforecast".equals(lower)
                || "incidenttimeline".equals(lower)
                || isSensitiveRiskKey(lower))
            {
                continue;
            }
            if ("findings".equals(lower))
            {
                out.put(key, limitFindings(value));
                continue;
            }
            if ("actioncenter".equals(lower))
            {
                out.put(key, limitActions(value));
                continue;
            }
            // This test runs after the special keys, so a findings or actionCenter map is never
            // trimmed recursively.
            if (value instanceof Map)
            {
                out.put(key, trimAnalysis(asStringKeyedMap(value)));
                continue;
            }
            if (value instanceof Collection<?>)
            {
                Collection<?> list = (Collection<?>) value;
                List<Object> filtered = new ArrayList<>();
                for (Object item : list)
                {
                    if (item instanceof Map)
                    {
                        filtered.add(trimAnalysis(asStringKeyedMap(item)));
                    }
                    else
                    {
                        filtered.add(item);
                    }
                }
                out.put(key, filtered);
                continue;
            }
            out.put(key, value);
        }
        return out;
    }

    private static Map<String, Object> limitActions(Object value)
    {
        // A non-map or empty actionCenter becomes an empty map. Inside it, only an actions key, in
        // any case, holding a Collection is cut; every other entry is copied unchanged without
        // further trimming.
        Map<String, Object> actionCenter = asStringKeyedMap(value);
        if (actionCenter.isEmpty())
        {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : actionCenter.entrySet())
        {
            String key = entry.getKey();
            Object val = entry.getValue();
            if ("actions".equalsIgnoreCase(key) && val instanceof Collection<?>)
            {
                Collection<?> list = (Collection<?>) val;
                List<Object> limited = new ArrayList<>();
                int count = 0;
                for (Object item : list)
                {
                    // The comparison uses count before the increment, so items seen at counts 0 to
                    // 4 are kept and the sixth stops the loop: 8 actions leave 5.
                    if (count++ >= MAX_ACTIONS)
                    {
                        break;
                    }
                    limited.add(item);
                }
                out.put(key, limited);
            }
            else
            {
                out.put(key, val);
            }
        }
        return out;
    }

    /**
     * A value that is not a Collection, such as a map, yields an empty list.
     */
    private static List<Map<String, Object>> limitFindings(Object value)
    {
        if (value instanceof Collection<?>)
        {
            Collection<?> list = (Collection<?>) value;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list)
            {
                // Only kept findings count toward the cap, so skipped items do not use it up. For
                // ["x", {}, f1 to f7] the result holds f1 to f5, each reduced to at most six
                // fields.
                if (out.size() >= MAX_FINDINGS)
                {
                    break;
                }
                Map<String, Object> finding = asStringKeyedMap(item);
                if (finding.isEmpty())
                {
                    continue;
                }
                Map<String, Object> basics = new LinkedHashMap<>();
                copyIfPresent(finding, basics, "severity");
                copyIfPresent(finding, basics, "category");
                copyIfPresent(finding, basics, "monitor");
                copyIfPresent(finding, basics, "code");
                copyIfPresent(finding, basics, "summary");
                copyIfPresent(finding, basics, "source");
                out.add(basics);
            }
            return out;
        }
        return List.of();
    }

    /**
     * Expects a key already lowercased by trimAnalysis. Any key containing riskscore is sensitive,
     * as in totalRiskScore, while risklevel and riskscores must match exactly, and
     * overallhealthscore is never treated as sensitive.
     */
    private static boolean isSensitiveRiskKey(String lower)
    {
        if (lower == null || lower.isEmpty())
        {
            return false;
        }
        if ("overallhealthscore".equals(lower))
        {
            return false;
        }
        return lower.contains("riskscore")
            || lower.equals("risklevel")
            || lower.equals("riskscores");
    }

}
