/*
 * Builds the Perspective component descriptor for the plot chart once, when the class initialises,
 * and publishes it through DESCRIPTOR. Class initialisation first loads one shared thumbnail. Then
 * buildDescriptor reads the property schema and adds a base palette entry with no preset
 * properties. It adds one entry per chart variant, each preset from that variant's JSON file, and
 * attaches the two events loaded from JSON. Last it sets the browser resources shared across
 * UltraCharts. Every palette entry reuses the same thumbnail image.
 */
package com.zentevo.common.components.charts;

import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.inductiveautomation.perspective.common.api.ComponentDescriptorImpl;
import com.zentevo.common.UltraChartsComponents;
import com.zentevo.common.utilities.ComponentUtilities;
import com.zentevo.common.utilities.ImageUtilities;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class PlotChart {

    /**
     * Serves both as the component id and as the id of the base palette entry. ChartVariant builds
     * variant ids by joining the same literal pieces, so
     * "com.zentevo.UltraCharts.PlotChart.Heatmap" only lines up with this value while both
     * spellings match.
     */
    public static final String COMPONENT_ID = "com.zentevo.UltraCharts.PlotChart";
    private static final String THUMBNAIL_PATH = ""; // Path to the thumbnail image
    private static final int THUMBNAIL_WIDTH = 70;
    private static final int THUMBNAIL_HEIGHT = 35;
    private static final String PROPS_SCHEMA_PATH = "/props/PlotChart.props.json"; // Path to the JSON schema file
    private static final String COMPONENT_NAME = "Simple-mode"; // Name of the component
    private static final String COMPONENT_DESCRIPTION = "A flexible PlotChart chart."; // Description of the component
    private static final String COMPONENT_DEFAULT_NAME = "UltraCharts-PlotChart"; // Default name of the component
    private static class ChartVariant {
        final String id;
        final String name;
        final String description;
        /**
         * Only stored here; the file is read later, inside buildDescriptor, when each variant's
         * palette entry is added.
         */
        final String variantPath;
        
        /**
         * Ids and property paths come from the short id. "Heatmap" gives id
         * "com.zentevo.UltraCharts.PlotChart.Heatmap" and path
         * "/props/variants/PlotChart.Heatmap.props.json", so renaming a variant means renaming its
         * properties file too.
         */
        ChartVariant(String id, String name, String description) {
            this.id = "com.zentevo.UltraCharts." + "PlotChart" + "." + id;
            this.name = name;
            this.description = description;
            this.variantPath = "/props/variants/" + "PlotChart" + "." + id + ".props.json";
        }
    }

    /**
     * Holds one event's id, display name, description and JSON path, for example
     * "/events/PlotChart/onBrush.json" for id "onBrush"; buildDescriptor passes the id,
     * description and path on.
     */
    private static class ClassEventDescriptor {
        final String id;
        final String name;
        final String description;
        final String eventPath;

        ClassEventDescriptor(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.eventPath = "/events/" + "PlotChart" + "/" + id + ".json";
        }
    }

    /**
     * Events shared by the component as a whole; array order becomes the order of the list handed
     * to setEvents.
     */
    private static final ClassEventDescriptor[] CLASS_EVENTS = {
        new ClassEventDescriptor(
            "onSelect", "onSelect",
            "Triggered when a datum is selected (via hover pointer input or click). The payload contains the nearest datum that Plot assigned to the pointer."),
        new ClassEventDescriptor(
            "onBrush", "onBrush",
            "Triggered when a brush selection completes. Includes the pixel rectangle and, when invertible, the x/y data-domain ranges.")
    };

    /**
     * Each element becomes its own palette entry after the base entry, in array order; the short
     * id must match the file name under /props/variants, or that entry gets no matching properties
     * file.
     */
    private static final ChartVariant[] CHART_VARIANTS = {
        new ChartVariant("VerticalBarChart", "Vertical Bar Chart", "A vertical bar chart for displaying categorical data"),
        new ChartVariant("HorizontalBarChart", "Horizontal Bar Chart", "A horizontal bar chart for displaying categorical data"),
        new ChartVariant("Scatterplot", "Scatter Plot", "A scatter plot for displaying two-dimensional data"),
        new ChartVariant("Heatmap", "Heatmap", "Heatmaps are used to visualize data as a grid of colored cells"),
        new ChartVariant("Contours", "Contours", "A contour plot is a graphical technique for representing a 3-dimensional surface by plotting constant z slices, called contours, on a 2-dimensional form"),
        new ChartVariant("Raster", "Raster", "A raster plot paints a value grid as pixels"),
        new ChartVariant("FunctionContour", "FunctionContour", "test")
    };

    /**
     * Must stay above DESCRIPTOR: static fields initialise in text order, so if this moved below,
     * buildDescriptor would run first and pass null. It is also null in headless mode or when
     * loading fails.
     */
    static BufferedImage thumbnail = ImageUtilities.loadThumbnailFromFilePath(THUMBNAIL_PATH, THUMBNAIL_WIDTH,THUMBNAIL_HEIGHT);

    /**
     * Built eagerly during class initialisation, so an exception in buildDescriptor surfaces as a
     * class initialisation error the first time PlotChart is touched.
     */
    public static final ComponentDescriptor DESCRIPTOR = buildDescriptor();

    private static ComponentDescriptor buildDescriptor() {
        
        // The base entry passes null as its properties, so only the variants start with preset
        // values from a file.
        ComponentDescriptorImpl.ComponentBuilder builder = 
            ComponentDescriptorImpl.ComponentBuilder.newBuilder()
                .setPaletteCategory("Ultra Charts")
                .setId(COMPONENT_ID)
                .setModuleId("com.zentevo.UltraCharts")
                .setSchema(ComponentUtilities.getSchemaFromFilePath(PROPS_SCHEMA_PATH))
                .setName("UltraCharts Plot Chart")
                .addPaletteEntry(
                    COMPONENT_ID,
                    COMPONENT_NAME,
                    COMPONENT_DESCRIPTION,
                    thumbnail,
                    null
                );

                // Add chart variants to the builder
                for (ChartVariant variant : CHART_VARIANTS) {
                    // Each variant's properties file is read at this point, one after another,
                    // while all entries share the single thumbnail loaded above.
                    builder.addPaletteEntry(
                        variant.id,
                        variant.name,
                        variant.description,
                        thumbnail,
                        ComponentUtilities.getPropertiesFromFilePath(variant.variantPath)
                    );
                }

            // Collect the event descriptors for each class event.
            List eventDescriptors = new ArrayList<>();
            // Turns each JSON event file into a descriptor through ComponentUtilities, keeping the
            // CLASS_EVENTS order.
            for (ClassEventDescriptor eventDescriptor : CLASS_EVENTS) {
                eventDescriptors.add(
                    ComponentUtilities.getEventDescriptor(eventDescriptor.eventPath, eventDescriptor.id, eventDescriptor.description)
                );
            }

            // Apply the events and build the descriptor
            builder = builder.setEvents(eventDescriptors)
                .setDefaultMetaName(COMPONENT_DEFAULT_NAME)
                .setResources(UltraChartsComponents.BROWSER_RESOURCES);
                    
            // Events, default meta name and resources are set after every palette entry, so build
            // sees the complete configuration.
            return builder.build();
    }

}
