package com.zentevo.common;

import com.inductiveautomation.perspective.common.api.BrowserResource;

import java.util.Set;

/**
 * Browser resources every chart descriptor declares. They are served under the mount alias the
 * gateway hook gives ("UltraCharts-components").
 */
public class UltraChartsComponents {

    public static final Set<BrowserResource> BROWSER_RESOURCES = Set.of(
        new BrowserResource("ultracharts-components-js", "/res/UltraCharts-components/UltraCharts-components.js")
    );
}
