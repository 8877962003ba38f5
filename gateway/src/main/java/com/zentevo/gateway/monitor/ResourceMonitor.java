package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * System CPU, physical memory and data-directory disk use, each in percent.
 */
public class ResourceMonitor extends BaseMonitor {

    public ResourceMonitor(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "resourceMonitor";
    }

    @Override
    public Object collect() {
        com.sun.management.OperatingSystemMXBean osMxBean =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The load is negative when the platform cannot report it; that reads as 0.
        double cpuUsage = Math.max(0.0, osMxBean.getCpuLoad()) * 100.0;
        long physicalTotalBytes = osMxBean.getTotalMemorySize();
        long physicalUsedBytes = Math.max(0L, physicalTotalBytes - osMxBean.getFreeMemorySize());
        double memoryUsage = physicalTotalBytes > 0 ? physicalUsedBytes * 100.0 / physicalTotalBytes : 0.0;

        Map<String, Object> system = new LinkedHashMap<>();
        system.put("cpu", Map.of("cpuUsage", round(cpuUsage, 2)));
        system.put("memory", Map.of("memoryUsage", round(memoryUsage, 2)));
        Map<String, Object> disk = new LinkedHashMap<>();
        disk.put("diskUsage", readDiskUsage());
        system.put("disk", disk);
        return Map.of("system", system);
    }

    /**
     * Space the file store keeps back counts as used, and a data directory not created yet is
     * measured at its parent, as in SystemMonitor. An unreadable store gives null.
     */
    private Double readDiskUsage() {
        try {
            Path dataDir = context.getSystemManager().getDataDir().toPath();
            FileStore fileStore = Files.getFileStore(Files.exists(dataDir) ? dataDir : dataDir.getParent());
            long totalBytes = fileStore.getTotalSpace();
            long usedBytes = Math.max(0L, totalBytes - fileStore.getUsableSpace());
            return round(totalBytes > 0 ? usedBytes * 100.0 / totalBytes : 0.0, 2);
        } catch (Exception ex) {
            logger.debug("Unable to read the data directory's file store", ex);
            return null;
        }
    }
}
