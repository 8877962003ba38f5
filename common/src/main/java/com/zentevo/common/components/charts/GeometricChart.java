package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.zentevo.common.utilities.ComponentUtilities;

/**
 * The Perspective descriptor for the Geometric Chart, built by ComponentUtilities.buildChartDescriptor.
 */
public class GeometricChart {

    public static final ComponentDescriptor DESCRIPTOR = ComponentUtilities.buildChartDescriptor("GeometricChart", "Geometric Chart");

}
