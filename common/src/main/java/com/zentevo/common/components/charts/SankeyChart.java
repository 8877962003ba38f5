package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.zentevo.common.utilities.ComponentUtilities;

/**
 * The Perspective descriptor for the Sankey Chart, built by ComponentUtilities.buildChartDescriptor.
 */
public class SankeyChart {

    public static final ComponentDescriptor DESCRIPTOR = ComponentUtilities.buildChartDescriptor("SankeyChart", "Sankey Chart");

}
