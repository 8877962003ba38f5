/*
 * Builds a snapshot of tag inventory and health across the gateway's tag providers and returns it
 * as nested maps and lists. collect makes one TagScanStats and passes it through scanProvider for
 * each included provider. Each scan reads status, tag groups, browsed paths, values and
 * configurations, and adds them to those shared totals. collect then shapes the totals into the
 * "tags" map. Settings are read through the supplier at each use. browseCache is the only state
 * kept between collect calls; it holds each provider's last browse so incremental scans can reuse
 * it.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.BasicInformation;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;
import com.inductiveautomation.ignition.common.tags.config.TagGroupConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.TagProviderInformation;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.config.AnalysisExportSettingsConfig;
import com.zentevo.gateway.config.AnalysisExportSettingsTypeMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class TagMonitor extends BaseMonitor {

	/**
	 * A leaf must start with an ASCII letter, followed only by letters, digits or underscores.
	 * "Motor_1" passes, while "1Motor" or "Motor-1" adds a pathConventionIssues entry.
	 */
	private static final Pattern LEAF_NAME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*$");
	/**
	 * Used with MAX_TAG_BATCH in readBatchSize when tagMaxRows is not positive; the result also
	 * bounds browse depth.
	 */
	private static final int DEFAULT_TAG_BATCH = 64;
	private static final int MAX_TAG_BATCH = 256;
	/**
	 * Used with MIN_NODE_LIMIT and MAX_NODE_LIMIT in browseNodeLimit, which bounds how many nodes
	 * one provider browse may visit.
	 */
	private static final int DEFAULT_NODE_LIMIT = 25000;
	private static final int MAX_NODE_LIMIT = 200000;
	/**
	 * Cache age used when tagBrowseCacheMs is not positive; browseCacheMillis clamps it to 10
	 * seconds through 30 minutes.
	 */
	private static final long DEFAULT_BROWSE_CACHE_MS = 120000L;
	private static final int MIN_NODE_LIMIT = 5000;
	/**
	 * Read through currentSettings on every setting lookup, so a changed configuration takes
	 * effect on the next scan. A null supplier is replaced by one returning the DEFAULT constant.
	 */
	private final Supplier<AnalysisExportSettingsConfig> settingsSupplier;
	/**
	 * Keyed by provider name. This class only reads entries and overwrites them with a newer
	 * browse, and the concurrent map allows overlapping collect calls to share it.
	 */
	private final Map<String, CachedBrowse> browseCache = new ConcurrentHashMap<>();

	public TagMonitor(GatewayContext context, Supplier<AnalysisExportSettingsConfig> settingsSupplier) {
		super(context);
		this.settingsSupplier = settingsSupplier != null ? settingsSupplier
				: () -> AnalysisExportSettingsTypeMeta.DEFAULT;
	}

	@Override
	public String getName() {
		return "tagMonitor";
	}

	@Override
	public Object collect() {
		// An empty set means no filter, so every provider is scanned. A non-empty set is matched
		// exactly and case-sensitively against provider names.
		Set<String> included = includedProviders();
		// One accumulator shared by every provider scan in this call, so the counters and lists
		// below are totals across providers.
		TagScanStats stats = new TagScanStats();
		// Both modes are resolved once per collect, so every provider in one snapshot uses the
		// same modes, and scanOptimization reports those modes.
		String scanMode = resolveScanMode();
		String configFetchMode = resolveConfigFetchMode();

		for (TagProvider provider : context.getTagManager().getTagProviders()) {
			if (!included.isEmpty() && !included.contains(provider.getName())) {
				continue;
			}
			scanProvider(provider, stats, scanMode, configFetchMode);
		}

		Map<String, Object> tags = new LinkedHashMap<>();
		tags.put("providerList", Map.of("providerList", stats.providerList));
		// This is the sum of the counts the providers report, not the number of paths browsed or
		// read.
		tags.put("tagCount", stats.tagCount);
		tags.put("scanClassList", stats.scanClassList);
		tags.put("pbTags", stats.pbTagFlags);
		tags.put("providerTagCounts", stats.providerTagCounts);
		// The 25 folders with the most scanned tags. veryLargeFolders keeps at most 25 folders
		// with at least 500 tags each.
		tags.put("folderHotspots", topFolders(stats.folderCounts, 25));
		tags.put("veryLargeFolders", largeFolders(stats.folderCounts, 500, 25));
		tags.put("tagCountsByType", countsDescending(stats.tagTypeCounts));
		tags.put("udtSummary", Map.of(
				"udtInstanceCount", stats.udtInstanceCount,
				"maxUdtNestingDepth", stats.maxUdtNestingDepth));
		tags.put("sourceTypeDistribution", countsDescending(stats.sourceTypeCounts));
		tags.put("tagGroupUsageDistribution", countsDescending(stats.tagGroupCounts));
		tags.put("executionModeDistribution", countsDescending(stats.executionModeCounts));
		tags.put("qualitySummary", Map.of(
				"badQualityCount", stats.badQualityCount,
				"staleQualityCount", stats.staleQualityCount));
		tags.put("orphanedReferenceHints", stats.orphanedReferenceHints);
		tags.put("disabledTagsCount", stats.disabledTagsCount);
		// Names are keyed as provider plus leaf name, so only repeats within one provider count as
		// duplicates. At most 30 are kept.
		tags.put("duplicateTagNames", duplicateNames(stats.nameCounts, 30));
		tags.put("pathConventionIssues", stats.pathConventionIssues);
		tags.put("alarmingConfigurationDensity", stats.alarmingConfigurationDensity);
		tags.put("historianEnabledCount", stats.historianEnabledCount);
		tags.put("tagEventScriptCounts", Map.of(
				"tagsWithEventScripts", stats.tagsWithEventScripts,
				"scriptHeavyTags", stats.scriptHeavyTags));
		tags.put("providerAuthScopeReview", Map.of(
				"deniedProviders", stats.deniedProviders,
				"securityScopeWarnings", stats.securityScopeWarnings));
		tags.put("scanOptimization", Map.of(
				"tagScanMode", scanMode,
				"tagConfigFetchMode", configFetchMode,
				"configCoverageRatio", round(stats.coverageRatio(), 4)));
		tags.put("expressionComplexityHints", stats.expressionComplexityHints);
		tags.put("scanClassInefficiencies", stats.scanClassInefficiencies);
		tags.put("providerHotspots", topBadQualityProviders(stats));
		tags.put("tagInventoryFlat", stats.tagInventoryFlat);

		// The inner LinkedHashMap fixes the order of output keys, and the outer map has only this
		// one key.
		return Map.of("tags", tags);
	}

	/**
	 * Stages run in this order: status, tag groups, browse, read values and configs, then per-tag
	 * tallies. A failed status or group read is logged and the scan goes on. An empty browse, or a
	 * failed read or config fetch, returns early, and then the provider adds no density or
	 * bad-quality row.
	 */
	private void scanProvider(TagProvider provider, TagScanStats stats, String scanMode, String configFetchMode) {
		String providerName = provider.getName();
		int reportedTagCount = 0;
		// Batch size and node limit are read once per provider, so a settings change mid-scan does
		// not affect this provider.
		int batchSize = readBatchSize();
		int nodeLimit = browseNodeLimit();

		try {
			// If this fails, reportedTagCount stays 0, which later makes the alarm density ratio
			// 0.0.
			TagProviderInformation info = await(provider.getStatusInformation());
			reportedTagCount = info.getTagCount();
			stats.providerList.add(Map.of(
					"name", info.getName(),
					"count", info.getTagCount()));
			stats.tagCount += info.getTagCount();
			stats.providerTagCounts.add(Map.of(
					"provider", info.getName(),
					"tagCount", info.getTagCount()));
			for (BasicInformation scanClass : info.getGroupInfo()) {
			}
		} catch (Exception ex) {
			recordAccessDenial(providerName, "statusInformation", ex, stats);
			logger.debug("Unable to get provider information for {}", providerName, ex);
		}

		// Starts empty so that a failed group read simply produces no scanClassList rows for this
		// provider.
		List<TagGroupConfiguration> tagGroups = List.of();
		try {
			tagGroups = await(provider.getTagGroupsAsync());
		} catch (Exception ex) {
			recordAccessDenial(providerName, "tagGroups", ex, stats);
			logger.debug("Unable to read tag groups for provider {}", providerName, ex);
		}

		List<TagPath> tagPaths = collectTagPaths(provider, stats, providerName, batchSize, nodeLimit, scanMode);
		if (tagPaths.isEmpty()) {
			return;
		}

		List<QualifiedValue> values = List.of();
		List<TagConfigurationModel> tagConfigs;
		try {
			// Values and configurations share one try, so a failure in either discards both.
			// Status and group rows already added for this provider stay.
			values = await(provider.readAsync(tagPaths, null));
			tagConfigs = fetchTagConfigs(provider, tagPaths, configFetchMode);
		} catch (Exception ex) {
			recordAccessDenial(providerName, "readOrConfig", ex, stats);
			logger.debug("Unable to read tag configurations/values for provider {}", providerName, ex);
			return;
		}

		Map<String, TagConfigurationModel> configByPath = new HashMap<>();
		// Configurations are paired with paths by position, which relies on the provider returning
		// them in request order. In targeted mode only the first N paths get a config. With 5000
		// paths and a limit of 1000, paths 1000 through 4999 map to nothing and are scanned with a
		// null config.
		for (int i = 0; i < Math.min(tagConfigs.size(), tagPaths.size()); i++) {
			configByPath.put(String.valueOf(tagPaths.get(i)), tagConfigs.get(i));
		}

		Map<String, Integer> groupTagCount = new LinkedHashMap<>();
		// Counts come only from fetched configurations, so in targeted mode they cover only the
		// fetched subset. Configs with no TagGroup value are not counted.
		for (TagConfigurationModel config : tagConfigs) {
			String group = config.get(WellKnownTagProps.TagGroup);
			if (group == null) {
				continue;
			}
			groupTagCount.merge(group, 1, Integer::sum);
		}

		// One row is added per configured group, including groups with zero counted tags.
		// tagGroupCounts merges by group name, so same-named groups in different providers are
		// summed.
		for (TagGroupConfiguration group : tagGroups) {
			Map<String, Object> properties = toMap(group.getConfig());
			int count = groupTagCount.getOrDefault(group.getName(), 0);
			stats.scanClassList.add(Map.of(
					"name", group.getName(),
					"properties", properties,
					"tagCount", count,
					"tagProvider", providerName));
			stats.tagGroupCounts.merge(group.getName(), count, Integer::sum);
			recordSmallGroupHint(providerName, group.getName(), properties, count, stats);
		}
		// Provider-local counters that feed this provider's density row and bad-quality row after
		// the loop.
		int alarmingTagsCount = 0;
		int badQualityCount = 0;
		// These running totals feed coverageRatio across all providers.
		stats.configCount += tagConfigs.size();
		stats.readCount += values.size();

		// Bounded by the shorter list, so if fewer values than paths come back, the extra paths
		// are left out of every count and of the inventory.
		for (int i = 0; i < Math.min(tagPaths.size(), values.size()); i++) {
			QualifiedValue qualifiedValue = values.get(i);
			TagPath tagPath = tagPaths.get(i);
			TagConfigurationModel config = configByPath.get(String.valueOf(tagPath));

			String pathText = String.valueOf(tagPath);
			// Split at the last '/'. For a path text like "[default]Area/Line1/Motor", the name is
			// "Motor" and the folder is "[default]Area/Line1". Text with no '/' becomes the whole
			// name and an empty folder.
			String name = leafName(pathText);
			String folder = parentPath(pathText);
			Map<String, Object> properties = config != null ? resolveProperties(config) : Map.of();

			String sourceType = resolveValueSource(config, properties);
			String tagObjectType = resolveTagType(config);
			// "Default" is used when a fetched config has no group, and "Unknown" when no config
			// was fetched for the path.
			String tagGroup = config != null ? stringOrDefault(config.get(WellKnownTagProps.TagGroup), "Default")
					: "Unknown";
			String executionMode = resolveExecutionMode(properties);
			boolean enabled = isEnabled(properties);
			boolean historyEnabled = isHistoryEnabled(properties);
			int alarmCount = countAlarms(properties);
			boolean hasEventScripts = config != null && hasEventScripts(config, properties);
			int expressionComplexity = expressionComplexity(properties);
			// The checks below are substring tests on this text. The stale test ignores case, but
			// the Bad_ and Error_ tests are case-sensitive, and one quality can count as both
			// stale and bad.
			String quality = String.valueOf(qualifiedValue.getQuality());
			Object value = qualifiedValue.getValue();

			// The provider prefix and ':' keep folders and names from different providers apart;
			// topFolders and duplicateNames split them again at the first ':'.
			stats.folderCounts.merge(providerName + ":" + folder, 1, Integer::sum);
			stats.tagTypeCounts.merge(tagObjectType, 1, Integer::sum);
			stats.sourceTypeCounts.merge(sourceType, 1, Integer::sum);
			stats.executionModeCounts.merge(executionMode, 1, Integer::sum);
			stats.nameCounts.merge(providerName + ":" + name, 1, Integer::sum);

			if (!enabled) {
				stats.disabledTagsCount++;
			}
			if (historyEnabled) {
				stats.historianEnabledCount++;
			}
			if (alarmCount > 0) {
				alarmingTagsCount++;
			}
			if (hasEventScripts) {
				stats.tagsWithEventScripts++;
			}
			// A tag counts as script-heavy at a score of 10, but only gets a complexity hint at 12
			// or more.
			if (hasEventScripts || ("EXPRESSION".equals(sourceType) && expressionComplexity >= 10)) {
				stats.scriptHeavyTags++;
			}
			if (expressionComplexity >= 12) {
				stats.expressionComplexityHints.add(Map.of(
						"provider", providerName,
						"path", pathText,
						"complexityScore", expressionComplexity));
			}
			if (quality.toLowerCase().contains("stale")) {
				stats.staleQualityCount++;
			}
			// Matches an "Error_" prefix or "Bad_" anywhere in the text.
			if (quality.startsWith("Error_") || quality.contains("Bad_")) {
				stats.badQualityCount++;
				badQualityCount++;
			}
			// Only expression tags are flagged. A Bad_NotFound on other source types still counts
			// as bad quality but gives no hint.
			if ("EXPRESSION".equals(sourceType) && quality.contains("Bad_NotFound")) {
				stats.orphanedReferenceHints.add(Map.of(
						"provider", providerName,
						"path", pathText,
						"reason", "Expression tag with Bad_NotFound quality."));
			}
			if (!LEAF_NAME_PATTERN.matcher(name).matches()) {
				stats.pathConventionIssues.add(Map.of(
						"provider", providerName,
						"path", pathText,
						"issue", "Leaf name does not match recommended convention [A-Za-z][A-Za-z0-9_]*."));
			}
			// With a config, tallyTagFlags does its own large-value check. Without one, only that
			// check runs here, so each tag adds at most one to largeTagsCount.
			if (config != null) {
				tallyTagFlags(config, value, quality, stats.pbTagFlags);
			} else if (isLargeValue(value)) {
				increment(stats.pbTagFlags, "largeTagsCount");
			}

			// Every scanned tag gets a row whether or not its config was fetched, so this list
			// grows with the number of tags scanned.
			stats.tagInventoryFlat.add(buildTagRow(
					providerName,
					pathText,
					folder,
					name,
					sourceType,
					tagObjectType,
					tagGroup,
					executionMode,
					enabled,
					historyEnabled,
					alarmCount,
					hasEventScripts,
					expressionComplexity,
					quality,
					value));
		}

		// The denominator is the provider's reported count, not the tags scanned. For example, 30
		// alarming tags out of 1200 reported gives 0.025.
		double alarmingRatio = reportedTagCount > 0
				? alarmingTagsCount / (double) reportedTagCount
				: 0.0;
		stats.alarmingConfigurationDensity.add(Map.of(
				"provider", providerName,
				"alarmingTags", alarmingTagsCount,
				"totalTags", reportedTagCount,
				"densityRatio", round(alarmingRatio, 4)));
		stats.providerBadQuality.add(Map.of(
				"provider", providerName,
				"badQualityCount", badQualityCount,
				"tagCount", reportedTagCount));
	}

	/**
	 * In incremental mode a cached browse that has not expired is reused. Otherwise the provider
	 * is browsed, and the result is cached even in full mode so a later incremental scan can reuse
	 * it.
	 */
	private List<TagPath> collectTagPaths(TagProvider provider, TagScanStats stats, String providerName, int batchSize,
			int nodeLimit, String scanMode) {
		if ("incremental".equals(scanMode)) {
			CachedBrowse cached = browseCache.get(providerName);
			if (cached != null && !cached.isExpired(browseCacheMillis())) {
				// The browse's UDT counts and denial are added again. Returns a copy so the caller
				// can change its list without touching the cached one.
				cached.addBrowseStats(stats, providerName);
				return new ArrayList<>(cached.paths);
			}
		}

		List<TagPath> paths = new ArrayList<>();
		// A separate accumulator keeps this browse's UDT counts and any denial apart, so they can
		// be stored with the paths and replayed on a cache hit.
		TagScanStats browseStats = new TagScanStats();
		// Starts at the provider root "[name]" with depth 0. The batch size is passed as the depth
		// bound. The one-element array is a counter shared by every recursive call.
		browseTags(provider, TagPathParser.parseSafe("[" + providerName + "]"), paths, browseStats, providerName,
				new HashSet<>(), 0,
				batchSize, new int[] { 0 }, nodeLimit);
		// Timestamped after the browse finishes, so cache age counts from the end of the browse.
		CachedBrowse browse = new CachedBrowse(paths, browseStats, System.currentTimeMillis());
		browseCache.put(providerName, browse);
		browse.addBrowseStats(stats, providerName);
		return paths;
	}

	/**
	 * "all" fetches a config for every path. "targeted" fetches only a leading slice: with a limit
	 * of 5000, 3000 paths are all fetched, but 8000 paths fetch only the first 5000.
	 */
	private List<TagConfigurationModel> fetchTagConfigs(TagProvider provider, List<TagPath> tagPaths,
			String fetchMode) {
		if (tagPaths.isEmpty()) {
			return List.of();
		}
		if (!"targeted".equals(fetchMode)) {
			return await(provider.getTagConfigsAsync(tagPaths, false, true));
		}
		List<TagPath> targeted = tagPaths.subList(0, Math.min(tagPaths.size(), Math.max(100, targetedConfigLimit())));
		return await(provider.getTagConfigsAsync(targeted, false, true));
	}

	/**
	 * Depth-first browse collecting atomic tag paths, bounded by depth and
	 * visited node count.
	 */
	private void browseTags(TagProvider provider, TagPath branchPath, List<TagPath> output, TagScanStats stats,
			String providerName, Set<String> visiting, int depth, int maxDepth, int[] visitedCount, int maxNodes) {
		// The root is depth 0, so a branch at depth maxDepth is still browsed and only its
		// children past that depth stop.
		if (depth > maxDepth) {
			logger.debug(
					"Tag browse depth limit reached for provider {} at root {} (maxDepth={})",
					providerName, branchPath, maxDepth);
			return;
		}
		// The counter is shared across the whole provider browse, so once the limit is hit every
		// remaining branch returns at once.
		if (visitedCount[0] >= maxNodes) {
			logger.debug(
					"Tag browse node limit reached for provider {} at root {} (maxNodes={})",
					providerName, branchPath, maxNodes);
			return;
		}

		// visiting holds only the branches on the current recursion stack and is cleared in
		// finally. A path reached again by another route is browsed again; only a path already on
		// the stack counts as a cycle.
		String branchKey = String.valueOf(branchPath);
		if (!visiting.add(branchKey)) {
			logger.debug("Tag browse cycle detected for provider {} at path {}", providerName, branchKey);
			return;
		}

		try {
			Results<NodeDescription> results = await(provider.browseAsync(branchPath, BrowseFilter.NONE));

			for (NodeDescription node : results.getResults()) {
				// The counter rises before the node is handled, so the node that reaches the limit
				// is dropped. With maxNodes 5000, at most 4999 nodes are handled.
				visitedCount[0]++;
				if (visitedCount[0] >= maxNodes) {
					logger.debug("Tag browse node limit reached for provider {} while scanning {}", providerName,
							branchPath);
					return;
				}
				String objectType = String.valueOf(node.getObjectType());
				String fullPath = String.valueOf(node.getFullPath());
				// Records the folder depth of any node, not only UDT nodes. For "[default]A/B/C"
				// the parent "[default]A/B" gives a depth of 2.
				int nodeDepth = folderDepth(fullPath);
				if (nodeDepth > 0 && stats != null) {
					stats.maxUdtNestingDepth = Math.max(stats.maxUdtNestingDepth, nodeDepth);
				}
				// UDT nodes are recognized by "UDT" anywhere in the type name, ignoring case.
				if (objectType.toUpperCase().contains("UDT") && stats != null) {
					stats.udtInstanceCount++;
				}
				// Atomic tags are collected and not descended into. Other nodes are recursed only
				// when they report children, and childless non-atomic nodes are ignored.
				if (node.getObjectType() == TagObjectType.AtomicTag) {
					output.add(node.getFullPath());
				} else if (node.hasChildren()) {
					browseTags(provider, node.getFullPath(), output, stats, providerName, visiting, depth + 1,
							maxDepth, visitedCount, maxNodes);
				}
			}
		} catch (Exception ex) {
			// A failure ends only this branch; the parent loop carries on with the next sibling.
			if (stats != null) {
				recordAccessDenial(providerName, "browse", ex, stats);
			}
			logger.debug("Tag browse failed at {}", branchPath, ex);
		} finally {
			visiting.remove(branchKey);
		}
	}

	/**
	 * Walks the cause chain, so a denial wrapped in other exceptions is still found. It matches a
	 * SecurityException or a message containing one of four phrases, ignoring case; "Permission
	 * Denied for user" matches.
	 */
	static boolean isAccessDenied(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			if (current instanceof SecurityException) {
				return true;
			}
			String message = current.getMessage();
			if (message != null) {
				String lowercase = message.toLowerCase();
				if (lowercase.contains("not authorized")
						|| lowercase.contains("permission denied")
						|| lowercase.contains("access denied")
						|| lowercase.contains("unauthorized")) {
					return true;
				}
			}
			current = current.getCause();
		}
		return false;
	}

	/**
	 * Other failures are only logged by the caller. A provider gets at most one denied row and one
	 * warning per accumulator, from whichever denied operation comes first.
	 */
	private void recordAccessDenial(String providerName, String operation, Exception ex, TagScanStats stats) {
		if (!isAccessDenied(ex)) {
			return;
		}
		if (!stats.deniedProviderNames.add(providerName)) {
			return;
		}
		stats.deniedProviders.add(Map.of(
				"provider", providerName,
				"operation", operation,
				"reason", "Access denied or unauthorized for provider operation."));
		stats.securityScopeWarnings.add(Map.of(
				"provider", providerName,
				"issue", "Tag provider access was denied for at least one operation; results may be partial."));
	}

	/**
	 * tagMaxRows / 2, clamped to 16 through 256, or 64 when tagMaxRows is not positive. For
	 * example, 1000 gives 256 and 20 gives 16.
	 */
	private int readBatchSize() {
		AnalysisExportSettingsConfig settings = currentSettings();
		return Math.min(MAX_TAG_BATCH,
				Math.max(16, settings.tagMaxRows() > 0 ? settings.tagMaxRows() / 2 : DEFAULT_TAG_BATCH));
	}

	/**
	 * tagMaxRows × 200, clamped to 5000 through 200000, or 25000 when tagMaxRows is not positive.
	 * For example, 100 gives 20000 and 2000 gives 200000. Above about 10.7 million the product
	 * overflows and wraps, and the clamp then bounds whatever value results.
	 */
	private int browseNodeLimit() {
		AnalysisExportSettingsConfig settings = currentSettings();
		return Math.min(MAX_NODE_LIMIT,
				Math.max(MIN_NODE_LIMIT, settings.tagMaxRows() > 0 ? settings.tagMaxRows() * 200 : DEFAULT_NODE_LIMIT));
	}

	/**
	 * The setting comes first, then the system property, then "incremental". Any value other than
	 * "incremental" in any case becomes "full", so "fast" means full.
	 */
	private String resolveScanMode() {
		AnalysisExportSettingsConfig settings = currentSettings();
		String mode = settings != null ? settings.tagScanMode() : null;
		if (mode == null || mode.isBlank()) {
			mode = System.getProperty("gatewayAnalyzer.tagScanMode", "incremental");
		}
		return "incremental".equalsIgnoreCase(mode) ? "incremental" : "full";
	}

	/**
	 * Resolved in the same order as the scan mode. Anything other than "targeted" in any case
	 * becomes "all".
	 */
	private String resolveConfigFetchMode() {
		AnalysisExportSettingsConfig settings = currentSettings();
		String mode = settings != null ? settings.tagConfigFetchMode() : null;
		if (mode == null || mode.isBlank()) {
			mode = System.getProperty("gatewayAnalyzer.tagConfigFetchMode", "all");
		}
		return "targeted".equalsIgnoreCase(mode) ? "targeted" : "all";
	}

	/**
	 * Clamped to 10 seconds through 30 minutes. For example, 5000 becomes 10000 and 3600000
	 * becomes 1800000.
	 */
	private long browseCacheMillis() {
		AnalysisExportSettingsConfig settings = currentSettings();
		int configured = settings != null ? settings.tagBrowseCacheMs() : 0;
		return Math.max(10000L, Math.min(configured > 0 ? configured : DEFAULT_BROWSE_CACHE_MS, 30L * 60L * 1000L));
	}

	/**
	 * Clamped to 100 through 50000, with 5000 used when the setting is not positive.
	 */
	private int targetedConfigLimit() {
		AnalysisExportSettingsConfig settings = currentSettings();
		int configured = settings != null ? settings.tagConfigTargetedLimit() : 0;
		return Math.max(100, Math.min(configured > 0 ? configured : 5000, 50000));
	}

	/**
	 * The value itself is not stored; the row keeps only its size estimate.
	 */
	private Map<String, Object> buildTagRow(
			String providerName,
			String fullPath,
			String folder,
			String name,
			String sourceType,
			String tagObjectType,
			String tagGroup,
			String executionMode,
			boolean enabled,
			boolean historyEnabled,
			int alarmCount,
			boolean hasEventScripts,
			int expressionComplexity,
			String quality,
			Object value) {

		Map<String, Object> row = new LinkedHashMap<>();
		row.put("provider", providerName);
		row.put("path", fullPath);
		row.put("folder", folder);
		row.put("name", name);
		row.put("sourceType", sourceType);
		row.put("tagObjectType", tagObjectType);
		row.put("tagGroup", tagGroup);
		row.put("executionMode", executionMode);
		row.put("enabled", enabled);
		row.put("historyEnabled", historyEnabled);
		row.put("alarmCount", alarmCount);
		row.put("hasEventScripts", hasEventScripts);
		row.put("expressionComplexity", expressionComplexity);
		row.put("quality", quality);
		row.put("valueSizeEstimate", valueSizeEstimate(value));
		return row;
	}

	/**
	 * Sorts a copy in descending order of bad-quality count and keeps the top 20. The sort is
	 * stable, so ties keep provider scan order.
	 */
	private List<Map<String, Object>> topBadQualityProviders(TagScanStats stats) {
		List<Map<String, Object>> rows = new ArrayList<>(stats.providerBadQuality);
		rows.sort((a, b) -> Integer.compare(
				toInt(b.get("badQualityCount")),
				toInt(a.get("badQualityCount"))));
		if (rows.size() > 20) {
			return rows.subList(0, 20);
		}
		return rows;
	}

	/**
	 * A hint is added for groups with at most 2 counted tags and a rate from 1 to 1000 ms. A group
	 * of 2 tags at 500 ms qualifies, while an unreadable rate of 0 never does.
	 */
	private void recordSmallGroupHint(String providerName, String tagGroup, Map<String, Object> properties,
			int scanClassTagCount, TagScanStats stats) {
		int rate = readRateMs(properties);
		if (scanClassTagCount <= 2 && rate > 0 && rate <= 1000) {
			stats.scanClassInefficiencies.add(Map.of(
					"provider", providerName,
					"tagGroup", tagGroup,
					"tagCount", scanClassTagCount,
					"rateMs", rate,
					"hint", "Very small group with fast rate; consider consolidation."));
		}
	}

	/**
	 * A tag is a dataset tag if its configured type or its live value is a dataset. Only a live
	 * Dataset with more than 5 rows also counts as many-rows.
	 */
	private void tallyTagFlags(TagConfigurationModel tag, Object value, String quality, Map<String, Object> pbTagFlags) {
		Object eventScripts = tag.get(WellKnownTagProps.EventScripts);
		if (eventScripts != null && !eventScripts.toString().isBlank()) {
			increment(pbTagFlags, "scriptedTagsCount");
		}

		DataType dataType = tag.get(WellKnownTagProps.DataType);
		if (dataType == DataType.DataSet || value instanceof Dataset) {
			increment(pbTagFlags, "datasetTagsCount");
			if (value instanceof Dataset) {
				if (((Dataset) value).getRowCount() > 5) {
					increment(pbTagFlags, "datasetTagsWithManyRows");
				}
			}
		}

		if (quality.startsWith("Error_")) {
			increment(pbTagFlags, "erroredTagsCount");
		}
		if (quality.contains("Error_ExpressionEval")) {
			increment(pbTagFlags, "erroredExpressionTagsCount");
		}
		if (quality.contains("Bad_NotFound")) {
			increment(pbTagFlags, "notFoundTagsCount");
		}
		if (isLargeValue(value)) {
			increment(pbTagFlags, "largeTagsCount");
		}
	}

	/**
	 * Takes the first non-blank source property and matches substrings in a fixed order, so OPC
	 * wins over EXPR. For example, "opc" gives OPC and "expr" gives EXPRESSION. An unmatched
	 * source falls through to the data type check.
	 */
	private String resolveValueSource(TagConfigurationModel tag, Map<String, Object> properties) {
		if (tag == null) {
			return "UNKNOWN";
		}
		String configuredSource = firstString(properties, "valueSource", "source", "sourceType", "ValueSource");
		if (configuredSource != null) {
			String source = configuredSource.toUpperCase();
			if (source.contains("OPC")) {
				return "OPC";
			}
			if (source.contains("EXPR")) {
				return "EXPRESSION";
			}
			if (source.contains("MEM")) {
				return "MEMORY";
			}
			if (source.contains("DERIV")) {
				return "DERIVED";
			}
			if (source.contains("QUERY")) {
				return "QUERY";
			}
		}
		DataType dataType = tag.get(WellKnownTagProps.DataType);
		if (dataType == DataType.DataSet) {
			return "MEMORY";
		}
		return "UNKNOWN";
	}

	/**
	 * Checked in the order LEASE, DRIVEN, DIRECT. For example, "EventDriven" becomes DRIVEN, while
	 * an unmatched mode such as "periodic" is returned upper-cased as "PERIODIC".
	 */
	private String resolveExecutionMode(Map<String, Object> properties) {
		String configuredMode = firstString(properties, "executionMode", "tagExecutionMode", "sampleMode", "mode");
		if (configuredMode == null) {
			return "UNKNOWN";
		}
		String normalized = configuredMode.toUpperCase();
		if (normalized.contains("LEASE")) {
			return "LEASED";
		}
		if (normalized.contains("DRIVEN")) {
			return "DRIVEN";
		}
		if (normalized.contains("DIRECT")) {
			return "DIRECT";
		}
		return normalized;
	}

	/**
	 * The type comes from a reflective getter; when nothing is returned it is reported as
	 * "UNKNOWN".
	 */
	private String resolveTagType(TagConfigurationModel tag) {
		Object type = invokeGetter(tag, "getType").orElse(null);
		return type != null ? String.valueOf(type) : "UNKNOWN";
	}

	/**
	 * An absent value means enabled, and any text other than "false" in any case also counts as
	 * enabled, so "no" is enabled.
	 */
	private boolean isEnabled(Map<String, Object> properties) {
		Object value = firstValue(properties, "enabled", "Enabled");
		if (value == null) {
			return true;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return !"false".equalsIgnoreCase(String.valueOf(value));
	}

	/**
	 * The opposite default from isEnabled: absent means off, and only "true" in any case turns it
	 * on.
	 */
	private boolean isHistoryEnabled(Map<String, Object> properties) {
		Object value = firstValue(properties, "historyEnabled", "HistoryEnabled", "historical");
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(String.valueOf(value));
	}

	/**
	 * Lists are counted by iteration and maps by size, and any other non-null value counts as one
	 * alarm. An empty list gives 0.
	 */
	private int countAlarms(Map<String, Object> properties) {
		Object alarm = firstValue(properties, "alarms", "Alarms", "alarmConfig");
		if (alarm instanceof Iterable<?>) {
			int count = 0;
			for (Object ignored : (Iterable<?>) alarm) {
				count++;
			}
			return count;
		}
		if (alarm instanceof Map<?, ?>) {
			return ((Map<?, ?>) alarm).size();
		}
		return alarm != null ? 1 : 0;
	}

	/**
	 * The typed EventScripts property is checked first, then the plain property map.
	 */
	private boolean hasEventScripts(TagConfigurationModel tag, Map<String, Object> properties) {
		Object raw = tag.get(WellKnownTagProps.EventScripts);
		if (raw != null && !raw.toString().isBlank()) {
			return true;
		}
		Object fromMap = firstValue(properties, "eventScripts", "EventScripts");
		return fromMap != null && !String.valueOf(fromMap).isBlank();
	}

	/**
	 * Scores one point per operator character plus one per full 40 characters. "{a} + {b} * 2 > 10
	 * ? 1 : 0" has 5 operators and 26 characters, so it scores 5. An OPC item path is also scored:
	 * "ns=2;s=Dev/Tag" scores 3.
	 */
	private int expressionComplexity(Map<String, Object> properties) {
		Object expression = firstValue(properties, "expression", "Expression", "opcItemPath");
		if (expression == null) {
			return 0;
		}
		String text = String.valueOf(expression);
		int score = 0;
		for (char c : text.toCharArray()) {
			if ("+-*/?:<>=&|".indexOf(c) >= 0) {
				score++;
			}
		}
		score += Math.max(0, text.length() / 40);
		return score;
	}

	/**
	 * A dataset is estimated as rows × columns, with at least 1 column, so 10 rows with no columns
	 * gives 10. Any other value is the length of its text.
	 */
	private int valueSizeEstimate(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Dataset dataset) {
			return dataset.getRowCount() * Math.max(1, dataset.getColumnCount());
		}
		return String.valueOf(value).length();
	}

	/**
	 * Tries the three getters in order and converts the first PropertySet found. It returns an
	 * empty map when none is found.
	 */
	private Map<String, Object> resolveProperties(TagConfigurationModel tag) {
		for (String method : List.of("getLocalConfiguration", "getConfiguration", "getTagProperties")) {
			Object candidate = invokeGetter(tag, method).orElse(null);
			if (candidate instanceof PropertySet propertySet) {
				return toMap(propertySet);
			}
		}
		return Map.of();
	}

	/**
	 * Key order sets priority. Blank text is skipped, unlike in firstValue.
	 */
	private String firstString(Map<String, Object> props, String... keys) {
		for (String key : keys) {
			Object value = props.get(key);
			if (value != null && !String.valueOf(value).isBlank()) {
				return String.valueOf(value);
			}
		}
		return null;
	}

	/**
	 * Returns the first non-null value even when it is blank text such as "".
	 */
	private Object firstValue(Map<String, Object> props, String... keys) {
		for (String key : keys) {
			if (props.containsKey(key) && props.get(key) != null) {
				return props.get(key);
			}
		}
		return null;
	}

	/**
	 * Splits each key at the first ':', so "default:[default]Area" gives provider "default" and
	 * folder "[default]Area". Tie order follows the hash map's iteration order.
	 */
	private List<Map<String, Object>> topFolders(Map<String, Integer> counts, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		counts.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(limit)
				.forEach(entry -> {
					String key = entry.getKey();
					int separator = key.indexOf(":");
					String provider = separator >= 0 ? key.substring(0, separator) : key;
					String path = separator >= 0 ? key.substring(separator + 1) : "";
					rows.add(Map.of("provider", provider, "folder", path, "tagCount", entry.getValue()));
				});
		return rows;
	}

	/**
	 * Sorts all folders and then keeps up to limit rows whose count reaches the threshold.
	 */
	private List<Map<String, Object>> largeFolders(Map<String, Integer> counts, int threshold, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Map<String, Object>> folders = topFolders(counts, counts.size());
		for (Map<String, Object> row : folders) {
			int count = toInt(row.get("tagCount"));
			if (count >= threshold) {
				rows.add(row);
			}
			if (rows.size() >= limit) {
				break;
			}
		}
		return rows;
	}

	/**
	 * Returns every entry, highest count first, with no limit.
	 */
	private List<Map<String, Object>> countsDescending(Map<String, Integer> counts) {
		List<Map<String, Object>> rows = new ArrayList<>();
		counts.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(entry -> rows.add(Map.of("name", entry.getKey(), "count", entry.getValue())));
		return rows;
	}

	/**
	 * Only keys seen more than once are kept, up to limit rows, highest count first.
	 */
	private List<Map<String, Object>> duplicateNames(Map<String, Integer> counts, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		counts.entrySet().stream()
				.filter(entry -> entry.getValue() > 1)
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(limit)
				.forEach(entry -> {
					String key = entry.getKey();
					int separator = key.indexOf(":");
					String provider = separator >= 0 ? key.substring(0, separator) : key;
					String name = separator >= 0 ? key.substring(separator + 1) : key;
					rows.add(Map.of("provider", provider, "name", name, "count", entry.getValue()));
				});
		return rows;
	}

	/**
	 * Keys are tried in order, and the first non-null one decides the result. Text is stripped to
	 * digits: "1,000 ms" gives 1000 and "-5" gives 5. Text with no digits, or digits beyond the
	 * int range, gives 0.
	 */
	private int readRateMs(Map<String, Object> scanClassProps) {
		for (String key : List.of("Rate", "rate", "executionRate", "pollRate")) {
			Object value = scanClassProps.get(key);
			if (value instanceof Number) {
				return Math.max(0, ((Number) value).intValue());
			}
			if (value != null) {
				try {
					return Math.max(0, Integer.parseInt(String.valueOf(value).replaceAll("[^0-9]", "")));
				} catch (NumberFormatException ignored) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * A value counts as large when its text passes 5120 characters; a Dataset also counts when it
	 * has more than 5 rows.
	 */
	private boolean isLargeValue(Object value) {
		if (value instanceof Dataset) {
			return ((Dataset) value).getRowCount() > 5 || value.toString().length() > 5120;
		}
		return value != null && value.toString().length() > 5120;
	}

	private String leafName(String fullPath) {
		if (fullPath == null || fullPath.isBlank()) {
			return "";
		}
		int idx = fullPath.lastIndexOf('/');
		return idx >= 0 ? fullPath.substring(idx + 1) : fullPath;
	}

	private String parentPath(String fullPath) {
		if (fullPath == null || fullPath.isBlank()) {
			return "";
		}
		int idx = fullPath.lastIndexOf('/');
		return idx >= 0 ? fullPath.substring(0, idx) : "";
	}

	/**
	 * Drops the "[provider]" prefix and a leading '/' before counting segments. For example,
	 * "[default]Area/Motor" has the folder "[default]Area" and a depth of 1.
	 */
	private int folderDepth(String fullPath) {
		String folder = parentPath(fullPath);
		if (folder.isBlank()) {
			return 0;
		}
		int bracketIdx = folder.indexOf(']');
		String path = bracketIdx >= 0 && bracketIdx + 1 < folder.length()
				? folder.substring(bracketIdx + 1)
				: folder;
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.isBlank()) {
			return 0;
		}
		return path.split("/").length;
	}

	/**
	 * Trims the text, and blank or whitespace-only text falls back.
	 */
	private String stringOrDefault(Object value, String fallback) {
		if (value == null) {
			return fallback;
		}
		String text = String.valueOf(value).trim();
		return text.isEmpty() ? fallback : text;
	}

	/**
	 * Numbers are truncated, so 2.9 gives 2. Unparseable text and null give 0.
	 */
	private int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * A missing key starts from 0.
	 */
	private void increment(Map<String, Object> map, String key) {
		map.put(key, toInt(map.get(key)) + 1);
	}

	/**
	 * Names are trimmed and blanks skipped. Any failure reading the setting gives the empty set,
	 * which means all providers are scanned.
	 */
	private Set<String> includedProviders() {
		try {
			AnalysisExportSettingsConfig settings = currentSettings();
			if (settings == null || settings.tagIncludedProviders() == null) {
				return Set.of();
			}
			Set<String> providers = new HashSet<>();
			for (String provider : settings.tagIncludedProviders()) {
				if (provider == null || provider.isBlank()) {
					continue;
				}
				providers.add(provider.trim());
			}
			return providers;
		} catch (Exception ignored) {
			return Set.of();
		}
	}

	/**
	 * A null result or a failing supplier falls back to the DEFAULT constant.
	 */
	private AnalysisExportSettingsConfig currentSettings() {
		try {
			AnalysisExportSettingsConfig settings = settingsSupplier.get();
			return settings != null ? settings : AnalysisExportSettingsTypeMeta.DEFAULT;
		} catch (Exception ignored) {
			return AnalysisExportSettingsTypeMeta.DEFAULT;
		}
	}

	/**
	 * A mutable accumulator without synchronization. One is created per collect call and one per
	 * fresh browse, and a browse's copy is stored in the cache.
	 */
	private static class TagScanStats {
		private final List<Map<String, Object>> providerList = new ArrayList<>();
		private final List<Map<String, Object>> providerTagCounts = new ArrayList<>();
		private final List<Map<String, Object>> scanClassList = new ArrayList<>();
		/**
		 * Pre-seeded with zeros so all seven keys appear in the output even when unused. Their
		 * order comes from Map.of and is not fixed.
		 */
		private final Map<String, Object> pbTagFlags = new LinkedHashMap<>(Map.of(
				"scriptedTagsCount", 0,
				"datasetTagsCount", 0,
				"datasetTagsWithManyRows", 0,
				"erroredTagsCount", 0,
				"erroredExpressionTagsCount", 0,
				"notFoundTagsCount", 0,
				"largeTagsCount", 0));
		private final Map<String, Integer> folderCounts = new HashMap<>();
		private final Map<String, Integer> tagTypeCounts = new HashMap<>();
		private final Map<String, Integer> sourceTypeCounts = new HashMap<>();
		private final Map<String, Integer> tagGroupCounts = new HashMap<>();
		private final Map<String, Integer> executionModeCounts = new HashMap<>();
		private final Map<String, Integer> nameCounts = new HashMap<>();
		private final List<Map<String, Object>> orphanedReferenceHints = new ArrayList<>();
		private final List<Map<String, Object>> pathConventionIssues = new ArrayList<>();
		private final List<Map<String, Object>> alarmingConfigurationDensity = new ArrayList<>();
		private final List<Map<String, Object>> expressionComplexityHints = new ArrayList<>();
		private final List<Map<String, Object>> scanClassInefficiencies = new ArrayList<>();
		private final List<Map<String, Object>> providerBadQuality = new ArrayList<>();
		private final List<Map<String, Object>> tagInventoryFlat = new ArrayList<>();
		private final List<Map<String, Object>> deniedProviders = new ArrayList<>();
		private final List<Map<String, Object>> securityScopeWarnings = new ArrayList<>();
		/**
		 * Duplicate guard that allows one denial entry per provider in this accumulator.
		 */
		private final Set<String> deniedProviderNames = new HashSet<>();
		/**
		 * Totals of configs fetched and values read across providers, used only by coverageRatio.
		 */
		private int configCount;
		private int readCount;

		private int tagCount;
		private int udtInstanceCount;
		private int maxUdtNestingDepth;
		private int badQualityCount;
		private int staleQualityCount;
		private int disabledTagsCount;
		private int historianEnabledCount;
		private int tagsWithEventScripts;
		private int scriptHeavyTags;

		/**
		 * Returns 1.0 when nothing was read, and caps the ratio at 1.0.
		 */
		private double coverageRatio() {
			if (readCount <= 0) {
				return 1.0;
			}
			return Math.min(1.0, configCount / (double) readCount);
		}
	}

	/**
	 * Holds its own copy of the browsed paths and the browse's UDT counts and denial. An entry is
	 * expired only once its age is strictly greater than the limit.
	 */
	private static class CachedBrowse {
		private final List<TagPath> paths;
		private final TagScanStats browseStats;
		private final long createdAtMillis;

		private CachedBrowse(List<TagPath> paths, TagScanStats browseStats, long createdAtMillis) {
			this.paths = new ArrayList<>(paths);
			this.browseStats = browseStats;
			this.createdAtMillis = createdAtMillis;
		}

		/**
		 * Adds the cached UDT count into the fresh per-collect accumulator and keeps the larger
		 * nesting depth.
		 */
		private void addBrowseStats(TagScanStats stats, String providerName) {
			stats.udtInstanceCount += browseStats.udtInstanceCount;
			stats.maxUdtNestingDepth = Math.max(stats.maxUdtNestingDepth, browseStats.maxUdtNestingDepth);
			// As in recordAccessDenial, only the provider's first denied operation is kept.
			if (!browseStats.deniedProviders.isEmpty() && stats.deniedProviderNames.add(providerName)) {
				stats.deniedProviders.addAll(browseStats.deniedProviders);
				stats.securityScopeWarnings.addAll(browseStats.securityScopeWarnings);
			}
		}

		private boolean isExpired(long maxAgeMillis) {
			return System.currentTimeMillis() - createdAtMillis > maxAgeMillis;
		}
	}
}
