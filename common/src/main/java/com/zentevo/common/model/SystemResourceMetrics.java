/*
 * Groups five resource readings (two CPU, two memory and one disk), each a ResourceMetric, and
 * renders them as a nested ordered map for the snapshot.
 */
package com.zentevo.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemResourceMetrics implements Mappable {

    /**
     * Every field starts as a new ResourceMetric, so toMap emits a nested map for each key unless
     * a setter has replaced one with null.
     */
    private ResourceMetric processCpu = new ResourceMetric();
    private ResourceMetric systemCpu = new ResourceMetric();
    private ResourceMetric heapMemory = new ResourceMetric();
    private ResourceMetric physicalMemory = new ResourceMetric();
    private ResourceMetric disk = new ResourceMetric();

    public ResourceMetric getProcessCpu() {
        return processCpu;
    }

    public void setProcessCpu(ResourceMetric processCpu) {
        this.processCpu = processCpu;
    }

    public ResourceMetric getSystemCpu() {
        return systemCpu;
    }

    public void setSystemCpu(ResourceMetric systemCpu) {
        this.systemCpu = systemCpu;
    }

    public ResourceMetric getHeapMemory() {
        return heapMemory;
    }

    public void setHeapMemory(ResourceMetric heapMemory) {
        this.heapMemory = heapMemory;
    }

    public ResourceMetric getPhysicalMemory() {
        return physicalMemory;
    }

    public void setPhysicalMemory(ResourceMetric physicalMemory) {
        this.physicalMemory = physicalMemory;
    }

    public ResourceMetric getDisk() {
        return disk;
    }

    public void setDisk(ResourceMetric disk) {
        this.disk = disk;
    }

    /**
     * Delegates each entry to ResourceMetric.toMap in a fixed key order. A null metric is written
     * as a null value, so all five keys appear in every result.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("processCpu", processCpu != null ? processCpu.toMap() : null);
        data.put("systemCpu", systemCpu != null ? systemCpu.toMap() : null);
        data.put("heapMemory", heapMemory != null ? heapMemory.toMap() : null);
        data.put("physicalMemory", physicalMemory != null ? physicalMemory.toMap() : null);
        data.put("disk", disk != null ? disk.toMap() : null);
        return data;
    }
}
