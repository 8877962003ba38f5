/*
 * Serves the gateway-scope scripting functions by overriding the stubs and passing each call to
 * the single facade given at construction. No state or conversion is kept here, so every result is
 * exactly what the facade returns.
 */
package com.zentevo.gateway;

import com.zentevo.common.GatewayAnalyzerScriptStubs;

import java.util.List;
import java.util.Map;

/**
 * Gateway-scope answers to the scripting functions, each computed by the facade.
 */
public class GatewayAnalyzerScriptModule extends GatewayAnalyzerScriptStubs {

    private final GatewayApiFacade facade;

    public GatewayAnalyzerScriptModule(GatewayApiFacade facade) {
        this.facade = facade;
    }

    @Override
    public Map<String, Object> getSnapshot() {
        return facade.snapshot();
    }

    @Override
    public Map<String, Object> getSystemResources() {
        return facade.resourcesSnapshot();
    }

    @Override
    public List<Map<String, Object>> getModules() {
        return facade.modulesSnapshot();
    }

    @Override
    public List<Map<String, Object>> getDatasources() {
        return facade.datasourcesSnapshot();
    }

    /**
     * Unlike getSnapshot, this routes to the facade's refreshing call.
     */
    @Override
    public Map<String, Object> refresh() {
        return facade.refreshedSnapshot();
    }

    @Override
    public Map<String, Object> getExportData() {
        return facade.analysisPackage();
    }

    @Override
    public String getExportJson() {
        return facade.analysisPackageText();
    }
}
