/*
 * Provides the scripting function signatures outside Gateway scope, where each call fails at once
 * with an UnsupportedOperationException built from one shared message, so callers get the same
 * explanation whichever function they try.
 */
package com.zentevo.common;

import java.util.List;
import java.util.Map;

/**
 * Stubs for the Gateway Analyzer scripting functions.
 *
 * The functions are only available in Gateway scope, so every method here
 * throws UnsupportedOperationException.
 */
public class GatewayAnalyzerScriptStubs {

    private static final String MESSAGE =
            "Gateway Analyzer scripting functions are only available in Gateway scope. Use these "
            + "functions from gateway event scripts or the gateway script console.";

    public Map<String, Object> getSnapshot() {
        throw unsupported();
    }

    public Map<String, Object> getSystemResources() {
        throw unsupported();
    }

    public List<Map<String, Object>> getModules() {
        throw unsupported();
    }

    public List<Map<String, Object>> getDatasources() {
        throw unsupported();
    }

    public Map<String, Object> refresh() {
        throw unsupported();
    }

    public Map<String, Object> getExportData() {
        throw unsupported();
    }

    public String getExportJson() {
        throw unsupported();
    }

    /**
     * Builds a new exception on each call and leaves the throwing to the caller, which keeps every
     * stub to a single statement.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(MESSAGE);
    }
}
