package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.zentevo.common.utilities.ComponentUtilities;

/**
 * The Perspective descriptor for the Line & Area Chart, built by ComponentUtilities.buildChartDescriptor.
 */
public class LineAreaChart {

    public static final ComponentDescriptor DESCRIPTOR = ComponentUtilities.buildChartDescriptor("LineAreaChart", "Line & Area Chart");

}
