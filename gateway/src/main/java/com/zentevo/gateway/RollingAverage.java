/*
 * Keeps the mean of the most recent windowSize finite samples, updating a running sum on each add
 * instead of re-summing.
 */
package com.zentevo.gateway;

import java.util.ArrayDeque;
import java.util.Deque;

final class RollingAverage {
    private final int windowSize;
    private final Deque<Double> samples = new ArrayDeque<>();
    private double runningSum;

    RollingAverage(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * NaN and infinities are dropped before touching the sum. With window 3 and samples 1, 2, 3,
     * 4, the 1 is evicted, leaving sum 9 and average 3.0.
     */
    synchronized void add(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }
        samples.addLast(value);
        runningSum += value;
        while (samples.size() > windowSize) {
            runningSum -= samples.removeFirst();
        }
    }

    /**
     * Returns null rather than 0 while no sample is held.
     */
    synchronized Double average() {
        if (samples.isEmpty()) {
            return null;
        }
        return runningSum / samples.size();
    }
}
