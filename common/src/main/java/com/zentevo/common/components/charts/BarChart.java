package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.zentevo.common.utilities.ComponentUtilities;

/**
 * The Perspective descriptor for the Bar Chart, built by ComponentUtilities.buildChartDescriptor.
 */
public class BarChart {

    public static final ComponentDescriptor DESCRIPTOR = ComponentUtilities.buildChartDescriptor("BarChart", "Bar Chart");

}
