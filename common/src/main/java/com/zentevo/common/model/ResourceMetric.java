/*
 * Pairs a current reading with an average as nullable Doubles and exports both through toMap.
 */
package com.zentevo.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One resource reading in percent and its rolling average. Either is null while unavailable.
 */
public class ResourceMetric implements Mappable {

    private Double current;
    private Double average;

    public Double getCurrent() {
        return current;
    }

    public void setCurrent(Double current) {
        this.current = current;
    }

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    @Override
    public Map<String, Object> toMap() {
        // Both keys are always present, current before average, even when a value is null.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("current", current);
        data.put("average", average);
        return data;
    }
}
