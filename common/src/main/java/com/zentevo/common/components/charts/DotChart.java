package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.zentevo.common.utilities.ComponentUtilities;

/**
 * The Perspective descriptor for the Dot Chart, built by ComponentUtilities.buildChartDescriptor.
 */
public class DotChart {

    public static final ComponentDescriptor DESCRIPTOR = ComponentUtilities.buildChartDescriptor("DotChart", "Dot Chart");

}
