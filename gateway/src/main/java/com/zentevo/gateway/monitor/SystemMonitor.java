/*
 * Gathers a snapshot of an Ignition gateway's health and configuration and returns it as nested
 * insertion-ordered maps and lists. The entry point is collect(), which builds the module and
 * project listings, reuses them inside the environment diagnostics, and then derives
 * threshold-based findings from those diagnostics. Each build method queries one gateway manager
 * or JVM management bean and reports absent data as null values rather than failing. Optional
 * gateway APIs are reached by name through invokeGetter. The find and to helpers normalise those
 * loosely typed results so the finding rules can compare plain numbers and strings.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.licensing.LicenseDetails;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;
import com.inductiveautomation.ignition.gateway.gan.GatewayNetworkManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.opc.OpcConnectionManager;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SystemMonitor extends BaseMonitor {
	
	/**
	 * Passes the gateway context to BaseMonitor, and every build method reads managers from it
	 * through the inherited context field.
	 */
	public SystemMonitor(GatewayContext context){
		super(context);
	}
	
	@Override
	public String getName(){
		return "systemMonitor";
	}
	
	@Override
	public Object collect(){
		Map<String, Object> moduleListObj = buildModuleList();
		Map<String, Object> projectListObj = buildProjectList();
		Map<String, Object> diagnostics = buildDiagnostics(moduleListObj, projectListObj);

		Map<String, Object> systemObj = new LinkedHashMap<>();
		systemObj.put("modules", moduleListObj);
		systemObj.put("opcConnections", buildOpcConnections());
		systemObj.put("ganConnections", buildGanConnections());
		systemObj.put("devices", buildDeviceList());
		systemObj.put("projects", projectListObj);
		systemObj.put("license", buildLicenseInfo());
		systemObj.put("environmentDiagnostics", diagnostics);
		systemObj.put("environmentFindings", buildFindings(diagnostics, moduleListObj, projectListObj));

		return systemObj;
	}

	/**
	 * Assembles one sub-map per concern (os, jvm, memory, disk, temp directory, ignition,
	 * redundancy, uptime, threads, GC, clock, identity, backup, certificates) under fixed keys.
	 * buildFindings later looks up "jvm", "disk", "tempDirectory", "threadCounts" and "ignition"
	 * by name, so renaming those keys would silently disable the matching rules.
	 */
	private Map<String, Object> buildDiagnostics(Map<String, Object> moduleListObj, Map<String, Object> projectListObj){
		Map<String, Object> diagnostics = new LinkedHashMap<>();
		Runtime runtime = Runtime.getRuntime();
		long heapMax = runtime.maxMemory();
		// Used heap is allocated minus free within the current heap, not the maximum. For example,
		// a 1 GiB total with 256 MiB free gives 768 MiB used.
		long heapUsed = runtime.totalMemory() - runtime.freeMemory();
		// Guards against dividing by a non-positive maximum. For example, 3.5 GiB used of a 4 GiB
		// maximum gives 87.5 percent.
		double heapUsagePercent = (heapMax > 0 ? heapUsed * 100.0 / heapMax : 0.0);
		// Headroom is clamped at zero so a used figure that momentarily exceeds the maximum never
		// produces a negative value.
		long heapHeadroom = heapMax > heapUsed ? heapMax - heapUsed : 0;

		int cpuCores = runtime.availableProcessors();
		// Physical memory sizes come from the JDK's com.sun.management extension of the platform
		// operating-system bean, which the cast requires.
		com.sun.management.OperatingSystemMXBean osMxBean =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long physicalTotalBytes = osMxBean.getTotalMemorySize();
		long physicalFreeBytes = osMxBean.getFreeMemorySize();
		// Clamped at zero in case free memory is reported above total between the two reads.
		long physicalUsedBytes = Math.max(0L, physicalTotalBytes - physicalFreeBytes);

		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		int liveThreads = threadMXBean.getThreadCount();
		int daemonThreads = threadMXBean.getDaemonThreadCount();
		int peakThreads = threadMXBean.getPeakThreadCount();
		long totalStartedThreads = threadMXBean.getTotalStartedThreadCount();

		Map<String, Object> os = new LinkedHashMap<>();
		os.put("name", System.getProperty("os.name"));
		os.put("arch", System.getProperty("os.arch"));
		os.put("version", System.getProperty("os.version"));
		os.put("cpuCores", cpuCores);

		Map<String, Object> jvm = new LinkedHashMap<>();
		jvm.put("javaVersion", System.getProperty("java.version"));
		jvm.put("javaVendor", System.getProperty("java.vendor"));
		jvm.put("jvmName", System.getProperty("java.vm.name"));
		jvm.put("jvmRuntimeVersion", System.getProperty("java.runtime.version"));
		jvm.put("heapMaxBytes", heapMax);
		jvm.put("heapUsedBytes", heapUsed);
		jvm.put("heapUsagePercent", round(heapUsagePercent, 2));
		jvm.put("heapHeadroomBytes", heapHeadroom);

		Map<String, Object> memory = new LinkedHashMap<>();
		memory.put("physicalTotalBytes", physicalTotalBytes);
		memory.put("physicalUsedBytes", physicalUsedBytes);
		memory.put("physicalFreeBytes", physicalFreeBytes);
		// Zero total memory reports 0.0 instead of dividing by zero. For example, 12 GiB used of
		// 16 GiB gives 75.0.
		memory.put("physicalUsagePercent", physicalTotalBytes > 0
				? round(physicalUsedBytes * 100.0 / physicalTotalBytes, 2)
				: 0.0);

		// The disk entry measures the file store holding the gateway data directory, which is the
		// store the SYS_DISK findings judge.
		Map<String, Object> dataDiskInfo = buildDiskInfo(context.getSystemManager().getDataDir().toPath());
		Map<String, Object> tmpDiskInfo = buildTempDirInfo();
		Map<String, Object> gcInfo = buildGcInfo();
		Map<String, Object> clockInfo = buildClockInfo();
		Map<String, Object> identityInfo = buildGatewayIdentity();
		Map<String, Object> redundancyInfo = buildRedundancyInfo();
		Map<String, Object> uptimeInfo = buildUptimeInfo();
		Map<String, Object> backupStatus = buildBackupStatus();
		Map<String, Object> certificateInfo = buildCertificateInfo();

		Map<String, Object> ignition = new LinkedHashMap<>();
		ignition.put("version", findGatewayVersion());
		ignition.put("build", findGatewayBuild());
		// Counts are copied from the already built listings, so they always match the "modules"
		// and "projects" sections of the same snapshot.
		ignition.put("moduleCount", moduleListObj.get("modulesCount"));
		ignition.put("projectCount", projectListObj.get("projectCount"));

		Map<String, Object> threadCounts = new LinkedHashMap<>();
		threadCounts.put("liveThreads", liveThreads);
		threadCounts.put("daemonThreads", daemonThreads);
		threadCounts.put("peakThreads", peakThreads);
		threadCounts.put("totalStartedThreads", totalStartedThreads);

		diagnostics.put("os", os);
		diagnostics.put("jvm", jvm);
		diagnostics.put("memory", memory);
		diagnostics.put("disk", dataDiskInfo);
		diagnostics.put("tempDirectory", tmpDiskInfo);
		diagnostics.put("ignition", ignition);
		diagnostics.put("redundancy", redundancyInfo);
		diagnostics.put("uptime", uptimeInfo);
		diagnostics.put("threadCounts", threadCounts);
		diagnostics.put("gcIndicators", gcInfo);
		diagnostics.put("clockTimezone", clockInfo);
		diagnostics.put("gatewayNetworkIdentity", identityInfo);
		diagnostics.put("backupStatus", backupStatus);
		diagnostics.put("certificateSslState", certificateInfo);
		return diagnostics;
	}

	private List<Map<String, Object>> buildFindings(
			Map<String, Object> diagnostics,
			Map<String, Object> moduleListObj,
			Map<String, Object> projectListObj){
		List<Map<String, Object>> findings = new ArrayList<>();

		Map<String, Object> jvm = getNestedMap(diagnostics, "jvm");
		Map<String, Object> disk = getNestedMap(diagnostics, "disk");
		Map<String, Object> tempDir = getNestedMap(diagnostics, "tempDirectory");
		Map<String, Object> threadCounts = getNestedMap(diagnostics, "threadCounts");
		Map<String, Object> ignition = getNestedMap(diagnostics, "ignition");

		double heapUsagePercent = toDouble(jvm.get("heapUsagePercent"));
		// For example, 87.5 percent heap usage meets the 85 threshold and yields one warning.
		if (heapUsagePercent >= 85.0) {
			findings.add(buildFinding(
					"warning",
					"SYS_LOW_HEAP_HEADROOM",
					"JVM heap headroom is low.",
					Map.of("heapUsagePercent", heapUsagePercent)));
		}

		double diskUsagePercent = toDouble(disk.get("usagePercent"));
		// The else-if makes the two disk rules exclusive. For example, 92 percent yields only the
		// critical finding, 85 percent only the warning, and 79.99 percent nothing.
		if (diskUsagePercent >= 90.0) {
			findings.add(buildFinding(
					"critical",
					"SYS_DISK_NEARLY_FULL",
					"Gateway data disk is nearly full.",
					Map.of("usagePercent", diskUsagePercent, "path", disk.get("path"))));
		} else if (diskUsagePercent >= 80.0) {
			findings.add(buildFinding(
					"warning",
					"SYS_DISK_HIGH_USAGE",
					"Gateway data disk usage is high.",
					Map.of("usagePercent", diskUsagePercent, "path", disk.get("path"))));
		}

		double tempDiskUsagePercent = toDouble(tempDir.get("usagePercent"));
		// The temp directory has a single warning tier at 90 percent. A null usagePercent from
		// buildTempDirInfo or buildDiskInfo reads as 0 and never triggers it.
		if (tempDiskUsagePercent >= 90.0) {
			findings.add(buildFinding(
					"warning",
					"SYS_TEMP_DIR_HIGH_USAGE",
					"Temp directory usage is high.",
					Map.of("usagePercent", tempDiskUsagePercent, "path", tempDir.get("path"))));
		}

		int liveThreads = toInt(threadCounts.get("liveThreads"));
		// Exclusive tiers again. For example, 850 live threads yields only the critical finding,
		// 600 only the elevated warning, and 499 nothing.
		if (liveThreads >= 800) {
			findings.add(buildFinding(
					"critical",
					"SYS_THREAD_COUNT_HIGH",
					"Live thread count is very high.",
					Map.of("liveThreads", liveThreads)));
		} else if (liveThreads >= 500) {
			findings.add(buildFinding(
					"warning",
					"SYS_THREAD_COUNT_ELEVATED",
					"Live thread count is elevated.",
					Map.of("liveThreads", liveThreads)));
		}

		String javaVersion = toTrimmedString(jvm.get("javaVersion"));
		// A null or blank version skips the check entirely. An unparseable one is treated as
		// supported by isJavaVersionSupported, so only clearly parsed majors below 17 are
		// reported.
		if (javaVersion != null && !isJavaVersionSupported(javaVersion)) {
			findings.add(buildFinding(
					"warning",
					"SYS_JAVA_VERSION_UNSUPPORTED",
					"Java version may be unsupported.",
					Map.of("javaVersion", javaVersion)));
		}

		String ignitionVersion = toTrimmedString(ignition.get("version"));
		// A null version, which happens when findGatewayVersion finds nothing, skips the check.
		// Unparseable versions count as not old.
		if (ignitionVersion != null && isIgnitionVersionOld(ignitionVersion)) {
			findings.add(buildFinding(
					"warning",
					"SYS_IGNITION_VERSION_OLD",
					"Ignition version appears older.",
					Map.of("ignitionVersion", ignitionVersion)));
		}

		int moduleCount = toInt(moduleListObj.get("modulesCount"));
		int projectCount = toInt(projectListObj.get("projectCount"));
		// Both conditions must hold. For example, 40 modules with 3 projects yields the info
		// finding, while 40 modules with 4 projects does not.
		if (moduleCount >= 40 && projectCount <= 3) {
			findings.add(buildFinding(
					"info",
					"SYS_MODULE_COUNT_HIGH_LOW_PROJECT_USAGE",
					"Many modules installed relative to active project count; review unused features.",
					Map.of("moduleCount", moduleCount, "projectCount", projectCount)));
		}

		return findings;
	}

	/**
	 * The parameter names differ from the output keys: criticality is stored as "severity" and
	 * description as "summary". Consumers read the output keys.
	 */
	private Map<String, Object> buildFinding(
			String criticality,
			String code,
			String description,
			Map<String, Object> details){
		Map<String, Object> finding = new LinkedHashMap<>();
		finding.put("severity", criticality);
		finding.put("code", code);
		finding.put("summary", description);
		finding.put("details", details);
		return finding;
	}

	private Map<String, Object> buildModuleList(){
		List<Map<String, Object>> modulesList = new ArrayList<>();
		// Each module becomes an entry keyed by its module id under "name", while the
		// human-readable name sits inside "meta".
		for (GatewayModule module : context.getModuleManager().getModules()) {
			ModuleInfo moduleInfo = module.getInfo();
			Map<String, Object> meta = new LinkedHashMap<>();
			meta.put("name", moduleInfo.getName());
			meta.put("version", moduleInfo.getVersion().toString());
			meta.put("description", moduleInfo.getDescription());
			meta.put("state", String.valueOf(module.getState()));
			// Fault details appear only for faulted modules. When no fault reason object exists,
			// "exception" falls back to the fixed text "Unknown Exception".
			if(module.getFaultCause() != null){
				meta.put("faultCause", String.valueOf(module.getFaultCause()));
				meta.put("exception", module.getFaultReason() != null?
						module.getFaultReason().toString(): "Unknown Exception");
			}
			// Startup time and license mode are added only when the module reports a license
			// state, so these keys are absent for modules without one.
			if(moduleInfo.getLicenseState() != null){
				meta.put("startupTime", module.getStateTimestamp(module.getState()));
				meta.put("licenseState", String.valueOf(moduleInfo.getLicenseState().getLicenseMode()));
			}
			Map<String, Object> obj = new LinkedHashMap<>();
			obj.put("name", moduleInfo.getId());
			obj.put("meta", meta);
			modulesList.add(obj);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("modulesCount", modulesList.size());
		result.put("modulesList", modulesList);
		return result;
	}
	
	private List<Map<String, Object>> buildOpcConnections(){
		List<Map<String, Object>> opcConnections = new ArrayList<>();
		// Each configured OPC connection is reported by its resource name, its enabled flag and
		// the stringified state of its live connection.
		for (OpcConnectionManager.ConfiguredConnection configuredConnection : context.getOpcManager().getConnections()) {
			String name = configuredConnection.resource().name();
			Map<String, Object> meta = new LinkedHashMap<>();
			meta.put("isEnabled", configuredConnection.resource().enabled());
			meta.put("state", String.valueOf(configuredConnection.connection().getState()));
			Map<String, Object> obj = new LinkedHashMap<>();
			obj.put("name", name);
			obj.put("meta", meta);
			opcConnections.add(obj);
		}
		return opcConnections;
	}

	private Map<String, Object> buildGanConnections(){
		GatewayNetworkManager gan = context.getGatewayNetworkManager();
		List<String> serversList = new ArrayList<>();
		List<String> serversNotConnected = new ArrayList<>();
		// Every available gateway-network connection is counted. A connection also lands in
		// serversNotConnected when its stringified state does not contain "Connected" as a
		// case-sensitive substring.
		for (com.inductiveautomation.metro.impl.ConnectionWatcher connection : gan.getAvailableConnections()) {
			String remoteId = connection.getRemoteId();
			serversList.add(remoteId);
			String state = String.valueOf(connection.getState());
			if(!state.contains("Connected")) serversNotConnected.add(remoteId);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("connectionCount", serversList.size());
		result.put("serversList", serversList);
		result.put("serversNotConnected", serversNotConnected);
		return result;
	}

	// The device manager is looked up reflectively, so a missing API simply yields an empty list
	@SuppressWarnings("unchecked")
	private Map<String, Object> buildDeviceList(){
		// If either getter is absent, or getDevices returns something that is not Iterable, the
		// list stays empty and deviceCount is 0.
		List<Map<String, Object>> devices = new ArrayList<>();
		invokeGetter(context, "getDeviceManager")
				.flatMap(deviceManager -> invokeGetter(deviceManager, "getDevices"))
				.ifPresent(deviceInfo -> {
					if(deviceInfo instanceof Iterable<?> iterable){
						for (Object device : iterable) {
							Map<String, Object> obj = new LinkedHashMap<>();
							// A device without a usable getName falls back to its own string form.
							// State and enabled fall back to null, so every entry carries all
							// three keys.
							obj.put("name", invokeGetter(device, "getName").orElse(String.valueOf(device)));
							obj.put("state", invokeGetter(device, "getState").map(String::valueOf).orElse(null));
							obj.put("enabled", invokeGetter(device, "isEnabled").orElse(null));
							devices.add(obj);
						}
					}
				});

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("deviceList", devices);
		result.put("deviceCount", devices.size());
		return result;
	}
	
	private Map<String, Object> buildProjectList(){
		List<Map<String, Object>> projectList = new ArrayList<>();
		// Builds one entry per project manifest, keyed by the manifest map's key rendered as a
		// string.
		context.getProjectManager().getManifests().forEach((name, manifest) -> {
			Map<String, Object> meta = new LinkedHashMap<>();
			meta.put("enabled", manifest.enabled());
			meta.put("inheritable", manifest.inheritable());
			// An empty parent is reported as null so consumers test a single absent value.
			meta.put("parent", manifest.parent().isEmpty() ? null : manifest.parent());
			Map<String, Object> obj = new LinkedHashMap<>();
			obj.put("name", String.valueOf(name));
			obj.put("meta", meta);
			projectList.add(obj);
		});
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("projectList", projectList);
		result.put("projectCount", projectList.size());
		return result;
	}

	/**
	 * When there is no platform license, the license id is the literal text "NULL". The expiration
	 * text is used both when there is no license and when the license has no expiration date.
	 * isPrimary is always true for this entry.
	 */
	private Map<String, Object> buildLicenseInfo(){
		Optional<LicenseDetails> platformLicenseOpt = context.getLicenseManager().getPlatformLicense();
		Map<String, Object> platformLicense = new LinkedHashMap<>();
		platformLicense.put("license", platformLicenseOpt.map(LicenseDetails::getModuleId).orElse("NULL"));
		platformLicense.put("expirationDate", platformLicenseOpt
				.flatMap(LicenseDetails::getExpirationDate)
				.map(Object::toString)
				.orElse("No expiration for license"));
		platformLicense.put("isPrimary", true);

		Map<String, Object> version = new LinkedHashMap<>();
		// Reuses the same version and build lookups as the ignition diagnostics, so both sections
		// report identical values.
		version.put("versionString", findGatewayVersion());
		version.put("build", findGatewayBuild());

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("platformLicense", platformLicense);
		result.put("version", version);
		return result;
	}

	private Map<String, Object> buildClockInfo(){
		ZoneId zoneId = ZoneId.systemDefault();
		// now and offset are taken in the system default zone. epochMillis is read separately and
		// may differ from systemNow by a few milliseconds.
		ZonedDateTime now = ZonedDateTime.now(zoneId);
		Map<String, Object> clock = new LinkedHashMap<>();
		clock.put("timezoneId", zoneId.getId());
		clock.put("offset", now.getOffset().getId());
		clock.put("systemNow", now.toString());
		clock.put("epochMillis", System.currentTimeMillis());
		return clock;
	}

	private Map<String, Object> buildGatewayIdentity(){
		Map<String, Object> identity = new LinkedHashMap<>();
		// getInstanceToken is called twice: once to test for null and once to render it as a
		// string.
		identity.put("instanceToken", context.getInstanceToken() != null
				? context.getInstanceToken().toString()
				: null);
		identity.put("gatewayName", findGatewayName());
		// systemName is read directly from the system manager, while gatewayName searches the
		// context through findGatewayName, so the two can differ.
		identity.put("systemName", invokeGetter(context.getSystemManager(), "getSystemName")
				.map(String::valueOf)
				.orElse(null));
		identity.put("ganPublicAddress", invokeGetter(context.getGatewayNetworkManager(), "getPublicAddress")
				.map(String::valueOf)
				.orElse(null));
		return identity;
	}

	private Map<String, Object> buildRedundancyInfo(){
		Map<String, Object> redundancy = new LinkedHashMap<>();
		// Reports the current redundancy state as text together with the concrete manager class's
		// simple name.
		redundancy.put("state", String.valueOf(context.getRedundancyManager().getCurrentState()));
		redundancy.put("managerClass", context.getRedundancyManager().getClass().getSimpleName());
		return redundancy;
	}

	private Map<String, Object> buildUptimeInfo(){
		long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
		Map<String, Object> uptime = new LinkedHashMap<>();
		uptime.put("uptimeMs", uptimeMs);
		// For example, 5,400,000 ms of uptime divided by 3,600,000 gives 1.5 hours.
		uptime.put("uptimeHours", round(uptimeMs / 3600000.0, 2));
		// The start instant is derived from the current time minus uptime rather than read
		// directly, so it can shift slightly between snapshots.
		uptime.put("startedAt", Instant.ofEpochMilli(System.currentTimeMillis() - uptimeMs).toString());
		return uptime;
	}

	private Map<String, Object> buildGcInfo(){
		List<Map<String, Object>> collectors = new ArrayList<>();
		long totalCollectionCount = 0L;
		long totalCollectionTime = 0L;
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = bean.getCollectionCount();
			long time = bean.getCollectionTime();
			// The MXBean reports -1 when a count or time is undefined. Totals clamp each value to
			// zero, while the per-collector entries keep the raw value.
			totalCollectionCount += Math.max(0L, count);
			totalCollectionTime += Math.max(0L, time);
			Map<String, Object> collector = new LinkedHashMap<>();
			collector.put("name", bean.getName());
			collector.put("collectionCount", count);
			collector.put("collectionTimeMs", time);
			collectors.add(collector);
		}
		Map<String, Object> gcInfo = new LinkedHashMap<>();
		gcInfo.put("collectors", collectors);
		gcInfo.put("totalCollectionCount", totalCollectionCount);
		gcInfo.put("totalCollectionTimeMs", totalCollectionTime);
		return gcInfo;
	}

	private Map<String, Object> buildBackupStatus(){
		Map<String, Object> backup = new LinkedHashMap<>();
		// When no backup manager is found, the three status keys are still written as null, so the
		// backupStatus shape never changes.
		Object backupManager = invokeGetter(context, "getBackupManager").orElse(null);
		backup.put("available", backupManager != null);
		if (backupManager != null) {
			backup.put("lastBackupTime", invokeGetter(backupManager, "getLastBackupTime")
					.map(String::valueOf)
					.orElse(null));
			backup.put("lastBackupStatus", invokeGetter(backupManager, "getLastBackupStatus")
					.map(String::valueOf)
					.orElse(null));
			backup.put("backupInProgress", invokeGetter(backupManager, "isBackupInProgress").orElse(null));
		} else {
			backup.put("lastBackupTime", null);
			backup.put("lastBackupStatus", null);
			backup.put("backupInProgress", null);
		}
		return backup;
	}

	private Map<String, Object> buildCertificateInfo(){
		Map<String, Object> certificate = new LinkedHashMap<>();
		// SSLContext.getDefault can throw if no default context can be created. In that case both
		// protocol fields are recorded as null and collection continues.
		try {
			javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getDefault();
			certificate.put("defaultProtocol", sslContext.getProtocol());
			certificate.put("provider", sslContext.getProvider() != null ? sslContext.getProvider().getName() : null);
		} catch (Exception ex) {
			certificate.put("defaultProtocol", null);
			certificate.put("provider", null);
		}
		// Port and certificate state come from optional web-resource getters and are null when
		// unavailable.
		certificate.put("httpsPort", invokeGetter(context.getWebResourceManager(), "getHttpsPort").orElse(null));
		certificate.put("certificateState", invokeGetter(context.getWebResourceManager(), "getCertificateState")
				.map(String::valueOf)
				.orElse(null));
		return certificate;
	}
	
	private Map<String, Object> buildTempDirInfo() {
		String tempDir = System.getProperty("java.io.tmpdir");
		// An unset or blank tmpdir property returns only path and usagePercent, both null, instead
		// of the full set of disk keys.
		if (tempDir == null || tempDir.isBlank()) {
			Map<String, Object> tempInfo = new LinkedHashMap<>();
			tempInfo.put("path", null);
			tempInfo.put("usagePercent", null);
			return tempInfo;
		}
		return buildDiskInfo(Path.of(tempDir));
	}
	
	/**
	 * Returns the path plus usagePercent, totalBytes, usedBytes and freeBytes. Every size is null
	 * when the store cannot be resolved or queried.
	 */
	private Map<String, Object> buildDiskInfo(Path preferredPath) {
		Map<String, Object> diskInfo = new LinkedHashMap<>();
		// The reported path is always the requested one, even when a fallback location is measured
		// below.
		diskInfo.put("path", preferredPath != null ? preferredPath.toAbsolutePath().toString() : null);

		try {
			// Fall back to the parent (or the data directory) when the path does not exist yet
			Path pathToCheck = preferredPath;
			// For example, a missing data directory is measured through its parent's file store. A
			// missing path with no parent falls back to the gateway data directory.
			if (pathToCheck != null && !Files.exists(pathToCheck)) {
				pathToCheck = pathToCheck.getParent() != null
						? pathToCheck.getParent()
						: context.getSystemManager().getDataDir().toPath();
			}
			// pathToCheck can only be null here when the caller passed null.
			if (pathToCheck == null) {
				diskInfo.put("usagePercent", null);
				diskInfo.put("totalBytes", null);
				diskInfo.put("usedBytes", null);
				diskInfo.put("freeBytes", null);
				return diskInfo;
			}

			FileStore fileStore = Files.getFileStore(pathToCheck);
			long totalBytes = fileStore.getTotalSpace();
			// Usable space rather than free space is treated as free, so space that the caller
			// cannot use counts as used. For example, a 500 GB total with 50 GB usable gives 450
			// GB used and 90 percent, which buildFindings treats as critical.
			long freeBytes = fileStore.getUsableSpace();
			long usedBytes = Math.max(0L, totalBytes - freeBytes);
			double usagePercent = totalBytes > 0 ? usedBytes * 100.0 / totalBytes : 0.0;
			diskInfo.put("usagePercent", round(usagePercent, 2));
			diskInfo.put("totalBytes", totalBytes);
			diskInfo.put("usedBytes", usedBytes);
			diskInfo.put("freeBytes", freeBytes);
		} catch (Exception ex) {
			diskInfo.put("usagePercent", null);
			diskInfo.put("totalBytes", null);
			diskInfo.put("usedBytes", null);
			diskInfo.put("freeBytes", null);
		}
		return diskInfo;
	}

	/**
	 * Tries the context first and then the system manager, calling each getter name in order. The
	 * first non-blank trimmed result wins, and null means no getter produced one.
	 */
	private String findGatewayVersion(){
		List<Object> versionSources = List.of(
				context,
				context.getSystemManager());
		for (Object source : versionSources) {
			if (source == null) continue;
			for (String method : List.of("getVersion", "getGatewayVersion", "getProductVersion")) {
				Optional<Object> value = invokeGetter(source, method);
				if (value.isPresent() && value.get() != null) {
					String version = String.valueOf(value.get()).trim();
					if (!version.isBlank()) return version;
				}
			}
		}
		return null;
	}

	/**
	 * Follows the same search order as findGatewayVersion, using build getter names.
	 */
	private String findGatewayBuild(){
		List<Object> sources = List.of(
				context,
				context.getSystemManager());
		for (Object source : sources) {
			if (source == null) continue;
			for (String method : List.of("getBuildNumber", "getBuild", "getBuildVersion")) {
				Optional<Object> value = invokeGetter(source, method);
				if (value.isPresent() && value.get() != null) {
					String build = String.valueOf(value.get()).trim();
					if (!build.isBlank()) return build;
				}
			}
		}
		return null;
	}

	/**
	 * Searches only the context, returning the first non-blank trimmed name, or null when none is
	 * found.
	 */
	private String findGatewayName(){
		List<String> methods = List.of("getSystemName", "getGatewayName", "getName");
		for (String method : methods) {
			Optional<Object> value = invokeGetter(context, method);
			if (value.isPresent() && value.get() != null) {
				String name = String.valueOf(value.get()).trim();
				if (!name.isBlank()) return name;
			}
		}
		return null;
	}

	private boolean isJavaVersionSupported(String javaVersion){
		try {
			String normalized = javaVersion.trim();
			// Legacy "1.x" versions are reduced to their second component. For example,
			// "1.8.0_382" becomes "8.0_382", giving major 8, which is below 17. "17.0.9" yields 17
			// and "21" yields 21.
			if (normalized.startsWith("1.")) normalized = normalized.substring(2);
			int firstDot = normalized.indexOf('.');
			int major = firstDot > 0
					? Integer.parseInt(normalized.substring(0, firstDot))
					: Integer.parseInt(normalized);
			return major >= 17;
		} catch (Exception ex) {
			// Any parse failure, such as a version with a suffix attached to its major number,
			// counts as supported so no finding is raised.
			return true;
		}
	}

	private boolean isIgnitionVersionOld(String version){
		try {
			// For example, "8.0.16" is old because of minor 0, "8.1.30" is not, and "7.9" is old.
			// A bare "8" defaults its minor to 0 and is therefore old.
			String[] split = version.trim().split("\\.");
			int major = Integer.parseInt(split[0]);
			int minor = split.length > 1 ? Integer.parseInt(split[1]) : 0;
			if(major < 8) return true;
			if(major == 8 && minor < 1) return true;
			return false;
		} catch (Exception ex) {
			// Unparseable versions are reported as not old.
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getNestedMap(Map<String, Object> parent, String key){
		Object value = parent.get(key);
		if(value instanceof Map<?, ?> source){
			Map<String, Object> out = new LinkedHashMap<>();
			source.forEach((k, v) -> out.put(String.valueOf(k), v));
			return out;
		}
		return Map.of();
	}

	private int toInt(Object value){
		// Numbers are truncated by intValue. Anything else is parsed from its string form, and
		// null becomes "null", which fails to parse and returns 0.
		if(value instanceof Number number) return number.intValue();
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch(Exception ignored) {
			return 0;
		}
	}

	private double toDouble(Object value){
		// Mirrors toInt: null or unparseable values become 0.0, which stays below every finding
		// threshold.
		if(value instanceof Number number) return number.doubleValue();
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch(Exception ignored) {
			return 0.0;
		}
	}

	private String toTrimmedString(Object value){
		// Blank or whitespace-only values become null, so callers only need a single null check.
		if(value == null) return null;
		String out = String.valueOf(value).trim();
		return out.isBlank() ? null : out;
	}
	
}
