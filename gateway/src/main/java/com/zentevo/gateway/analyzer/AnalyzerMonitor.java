package com.zentevo.gateway.analyzer;

import com.zentevo.gateway.monitor.Monitor;

/**
 * Common marker contract for Gateway Analyzer monitor implementations.
 */
public interface AnalyzerMonitor extends Monitor {
}
