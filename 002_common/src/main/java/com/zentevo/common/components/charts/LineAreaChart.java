package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.inductiveautomation.perspective.common.api.ComponentDescriptorImpl;
import com.inductiveautomation.perspective.common.api.ComponentEventDescriptor;
import com.zentevo.common.UltraChartsComponents;
import com.zentevo.common.utilities.ComponentUtilities;

import java.util.List;

/**
 * Builds the Perspective descriptor for the Line & Area Chart: one base palette entry with no
 * thumbnail and no properties, and the onSelect and onBrush events read from PlotChart's event files.
 */
public class LineAreaChart {

    public static final String COMPONENT_ID = "com.zentevo.UltraCharts.LineAreaChart";
    private static final String PROPS_SCHEMA_PATH = "/props/LineAreaChart.props.json"; // Path to the JSON schema file
    private static final String COMPONENT_NAME = "Line & Area Chart"; // Name of the component
    private static final String COMPONENT_DESCRIPTION = "A flexible LineAreaChart chart."; // Description of the component
    private static final String COMPONENT_DEFAULT_NAME = "UltraCharts-LineAreaChart"; // Default name of the component

    public static final ComponentDescriptor DESCRIPTOR = buildDescriptor();

    private static ComponentDescriptor buildDescriptor() {
        List<ComponentEventDescriptor> eventDescriptors = List.of(
            ComponentUtilities.getEventDescriptor("/events/PlotChart/onSelect.json", "onSelect",
                "Triggered when a datum is selected (via hover pointer input or click). The payload contains the nearest datum that Plot assigned to the pointer."),
            ComponentUtilities.getEventDescriptor("/events/PlotChart/onBrush.json", "onBrush",
                "Triggered when a brush selection completes. Includes the pixel rectangle and, when invertible, the x/y data-domain ranges.")
        );

        return ComponentDescriptorImpl.ComponentBuilder.newBuilder()
            .setPaletteCategory("Ultra Charts")
            .setId(COMPONENT_ID)
            .setModuleId("com.zentevo.UltraCharts")
            .setSchema(ComponentUtilities.getSchemaFromFilePath(PROPS_SCHEMA_PATH))
            .setName("UltraCharts Line & Area Chart")
            .addPaletteEntry(COMPONENT_ID, COMPONENT_NAME, COMPONENT_DESCRIPTION, null, null)
            .setEvents(eventDescriptors)
            .setDefaultMetaName(COMPONENT_DEFAULT_NAME)
            .setResources(UltraChartsComponents.BROWSER_RESOURCES)
            .build();
    }

}
