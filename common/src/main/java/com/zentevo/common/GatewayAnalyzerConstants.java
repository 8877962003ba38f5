/*
 * Holds two shared string constants, a module id and a script module name; the private constructor
 * blocks instantiation.
 */
package com.zentevo.common;

public final class GatewayAnalyzerConstants {

    public static final String MODULE_ID = "gateway-analyzer";
    public static final String SCRIPT_MODULE = "system.gatewayAnalyzer";

    private GatewayAnalyzerConstants() {}
}
