/*
 * Builds a point-in-time picture of the gateway from four readers: identity and run state, JVM and
 * OS resource loads, installed modules, and datasources. refresh calls the readers in turn and
 * stores the finished snapshot only at the end. getSnapshot runs the first refresh lazily. Both
 * public methods lock the collector, and the readers are private and reached only through refresh,
 * so updates to the five shared rolling averages never overlap.
 */
package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.datasource.Datasource;
import com.inductiveautomation.ignition.gateway.datasource.DatasourceManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;
import com.inductiveautomation.ignition.gateway.model.SystemManager;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.zentevo.common.model.DatasourceMetrics;
import com.zentevo.common.model.GatewayAnalyzerSnapshot;
import com.zentevo.common.model.GatewayMetrics;
import com.zentevo.common.model.ModuleStatusMetrics;
import com.zentevo.common.model.ResourceMetric;
import com.zentevo.common.model.SystemResourceMetrics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the gateway into snapshots. Each resource reading is in percent and carries the rolling
 * average of the last AVERAGE_WINDOW readings taken by this collector.
 */
public class AnalyzerCollector {
    /**
     * Each average is fed at most once per refresh, so this counts refreshes that produced a valid
     * reading, not a span of time.
     */
    static final int AVERAGE_WINDOW = 10;

    private final GatewayContext context;
    /**
     * The averages live as long as the collector, so they carry history across refreshes; only
     * readResources adds to them.
     */
    private final RollingAverage processCpuAverage = new RollingAverage(AVERAGE_WINDOW);
    private final RollingAverage systemCpuAverage = new RollingAverage(AVERAGE_WINDOW);
    private final RollingAverage heapAverage = new RollingAverage(AVERAGE_WINDOW);
    private final RollingAverage physicalMemoryAverage = new RollingAverage(AVERAGE_WINDOW);
    private final RollingAverage diskAverage = new RollingAverage(AVERAGE_WINDOW);
    /**
     * Null until the first refresh; after that, each refresh replaces it whole and never edits it
     * in place.
     */
    private GatewayAnalyzerSnapshot snapshot;

    public AnalyzerCollector(GatewayContext context) {
        this.context = context;
    }

    /**
     * Returns the latest snapshot, taking the first one when none has been taken yet.
     */
    public synchronized GatewayAnalyzerSnapshot getSnapshot() {
        if (snapshot == null) {
            // Java monitors are reentrant, so calling the synchronized refresh while holding the
            // same lock does not block.
            refresh();
        }
        return snapshot;
    }

    public synchronized void refresh() {
        // The snapshot is built in a local, so if a reader throws, the previous snapshot stays in
        // place, though any averages already fed keep their new reading.
        GatewayAnalyzerSnapshot next = new GatewayAnalyzerSnapshot();
        next.setTimestamp(System.currentTimeMillis());
        next.setGateway(readGateway());
        next.setResources(readResources());
        next.setModules(readModules());
        next.setDatasources(readDatasources());
        snapshot = next;
    }

    /**
     * The run state and redundancy role come from the redundancy manager. A missing system or
     * redundancy manager leaves its fields null.
     */
    private GatewayMetrics readGateway() {
        GatewayMetrics gateway = new GatewayMetrics();
        SystemManager systemManager = context.getSystemManager();
        if (systemManager != null) {
            gateway.setContextName(systemManager.getSystemName());
            File dataDir = systemManager.getDataDir();
            // A relative data dir "data" under working directory /opt/gw becomes /opt/gw/data,
            // giving home /opt/gw.
            gateway.setHomeDirectory(dataDir != null ? dataDir.getAbsoluteFile().getParent() : null);
        }
        RedundancyManager redundancyManager = context.getRedundancyManager();
        if (redundancyManager != null) {
            gateway.setState(redundancyManager.getCurrentState());
            gateway.setRedundancyState(redundancyManager.getRole());
        }
        // This is the uptime of this JVM in milliseconds.
        gateway.setUptimeMs(ManagementFactory.getRuntimeMXBean().getUptime());
        return gateway;
    }

    private SystemResourceMetrics readResources() {
        // The cast reaches the process CPU, system CPU and physical memory getters; if the
        // platform bean is another type, a ClassCastException leaves refresh.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Runtime runtime = Runtime.getRuntime();
        SystemResourceMetrics resources = new SystemResourceMetrics();
        // The load getters report a negative value while no reading is available.
        resources.setProcessCpu(metric(os.getProcessCpuLoad() * 100.0, processCpuAverage));
        // Loads are fractions from 0 to 1 scaled to percent, so 0.235 gives 23.5, while an
        // unavailable -1 becomes -100 and metric rejects it.
        resources.setSystemCpu(metric(os.getCpuLoad() * 100.0, systemCpuAverage));
        // Heap in use is committed minus free, measured against the maximum heap; 600 MB used of
        // 2048 MB gives about 29.3.
        resources.setHeapMemory(metric(
                percent(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory()), heapAverage));
        // A total of 16 GiB with 4 GiB free gives 75.0.
        resources.setPhysicalMemory(metric(
                percent(os.getTotalMemorySize() - os.getFreeMemorySize(), os.getTotalMemorySize()),
                physicalMemoryAverage));
        resources.setDisk(metric(readDataDiskPercent(), diskAverage));
        return resources;
    }

    /**
     * Measures the volume of the data directory, or of its nearest existing parent when it does
     * not exist yet.
     */
    private double readDataDiskPercent() {
        SystemManager systemManager = context.getSystemManager();
        File dir = systemManager != null ? systemManager.getDataDir() : null;
        // The path is made absolute so the loop can climb to the root; a relative "data" would
        // have no parent and stop at null at once.
        dir = dir != null ? dir.getAbsoluteFile() : null;
        // If /opt/gw/data/new is missing, the loop measures /opt/gw/data instead.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // metric rejects NaN, so disk is reported as null and its average is left unchanged.
            return Double.NaN;
        }
        // Used space is total minus usable, so space the volume holds back counts as used; 100 GB
        // total with 40 GB usable gives 60.0.
        return percent(dir.getTotalSpace() - dir.getUsableSpace(), dir.getTotalSpace());
    }

    private static double percent(long used, long total) {
        // A total of zero or less gives NaN instead of dividing by zero, and a negative used value
        // is clamped to 0.
        return total > 0 ? Math.max(0L, used) * 100.0 / total : Double.NaN;
    }

    /**
     * A reading that is negative or not finite is left out of the average and reported as null.
     */
    private static ResourceMetric metric(double reading, RollingAverage average) {
        boolean valid = Double.isFinite(reading) && reading >= 0.0;
        if (valid) {
            average.add(reading);
        }
        ResourceMetric metric = new ResourceMetric();
        metric.setCurrent(valid ? reading : null);
        // The average covers only accepted readings, so a rejected reading still reports the
        // previous average.
        metric.setAverage(average.average());
        return metric;
    }

    /**
     * A missing module manager gives an empty list.
     */
    private List<ModuleStatusMetrics> readModules() {
        List<ModuleStatusMetrics> modules = new ArrayList<>();
        ModuleManager moduleManager = context.getModuleManager();
        if (moduleManager == null) {
            return modules;
        }
        // Entries follow the manager's order, and String.valueOf turns a null version or state
        // into the text "null".
        for (GatewayModule module : moduleManager.getModules()) {
            ModuleStatusMetrics metrics = new ModuleStatusMetrics();
            metrics.setId(module.getInfo().getId());
            metrics.setName(module.getInfo().getName());
            metrics.setVersion(String.valueOf(module.getInfo().getVersion()));
            metrics.setState(String.valueOf(module.getState()));
            modules.add(metrics);
        }
        return modules;
    }

    /**
     * A missing datasource manager gives an empty list.
     */
    private List<DatasourceMetrics> readDatasources() {
        List<DatasourceMetrics> datasources = new ArrayList<>();
        DatasourceManager datasourceManager = context.getDatasourceManager();
        if (datasourceManager == null) {
            return datasources;
        }
        // Each datasource gives one entry with the values exactly as the datasource returns them.
        for (Datasource datasource : datasourceManager.getDatasources()) {
            DatasourceMetrics metrics = new DatasourceMetrics();
            metrics.setName(datasource.getName());
            metrics.setStatus(datasource.getStatus());
            metrics.setActiveConnections(datasource.getActiveConnections());
            metrics.setMaxConnections(datasource.getMaxConnections());
            datasources.add(metrics);
        }
        return datasources;
    }
}
