/*
 * Builds the Perspective component descriptor for the rules and ticks chart once, during class
 * initialisation, and publishes it as DESCRIPTOR. Each variant loads its own thumbnail while
 * CHART_VARIANTS initialises. Next comes the base thumbnail, and only then does buildDescriptor
 * run. It adds a base palette entry preset with the Candlestick properties, then one entry per
 * variant with its own properties and image. It attaches the same two events PlotChart uses and
 * sets the shared UltraCharts browser resources.
 */
package com.zentevo.common.components.charts;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.inductiveautomation.perspective.common.api.ComponentDescriptorImpl;
import com.zentevo.common.UltraChartsComponents;
import com.zentevo.common.utilities.ComponentUtilities;
import com.zentevo.common.utilities.ImageUtilities;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class RuleChart {

    public static final String COMPONENT_ID = "com.zentevo.UltraCharts.RuleChart";
    /**
     * The base entry shows the Candlestick image, the same file the Candlestick variant loads
     * through its id.
     */
    private static final String THUMBNAIL_PATH = "/thumbnails/Candlestick.png"; // Path to the thumbnail image
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 50;
    private static final String PROPS_SCHEMA_PATH = "/props/RuleChart.props.json"; // Path to the JSON schema file
    private static final String COMPONENT_NAME = "Rules & Ticks"; // Name of the component
    private static final String COMPONENT_DESCRIPTION = "A flexible Rules & Ticks chart."; // Description of the component
    private static final String COMPONENT_DEFAULT_NAME = "UltraCharts-RuleChart"; // Default name of the component
    /**
     * Unlike PlotChart's variant, this one owns a thumbnail that is loaded in the constructor.
     * Building CHART_VARIANTS therefore reads five image files before buildDescriptor starts.
     */
    private static class ChartVariant {
        final String id;
        final String name;
        final String description;
        final String variantPath;
        /**
         * Null when running headless or when its image fails to load, since it comes straight from
         * loadThumbnailFromFilePath.
         */
        final BufferedImage thumbnail;
        
        /**
         * The short id names three resources. For "Lollipop" they are id
         * "com.zentevo.UltraCharts.RuleChart.Lollipop", properties
         * "/props/variants/RuleChart/Lollipop.props.json" (a folder, not PlotChart's dotted name),
         * and thumbnail "/thumbnails/Lollipop.png".
         */
        ChartVariant(String id, String name, String description) {
            this.id = "com.zentevo.UltraCharts." + "RuleChart" + "." + id;
            this.name = name;
            this.description = description;
            this.variantPath = "/props/variants/" + "RuleChart" + "/" + id + ".props.json";
            // THUMBNAIL_WIDTH and THUMBNAIL_HEIGHT are compile-time constants, so they hold 100
            // and 50 here even though the constructor runs during static initialisation.
            this.thumbnail = ImageUtilities.loadThumbnailFromFilePath("/thumbnails/" + id + ".png", THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        }
    }

    private static class ClassEventDescriptor {
        final String id;
        final String name;
        final String description;
        final String eventPath;

        ClassEventDescriptor(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
            // Uses the PlotChart folder, so both chart classes read the same event definition
            // files, for example "/events/PlotChart/onSelect.json".
            this.eventPath = "/events/" + "PlotChart" + "/" + id + ".json";
        }
    }

    /**
     * Same ids and descriptions as PlotChart's events, so both components expose onSelect and
     * onBrush.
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
     * The first argument names the properties file and the thumbnail, not the label. "BandChart"
     * loads "/thumbnails/BandChart.png" and "/props/variants/RuleChart/BandChart.props.json" but
     * shows as "Band".
     */
    private static final ChartVariant[] CHART_VARIANTS = {
        new ChartVariant("Candlestick", "Candlestick", "Visual display of an assets open, high, low, and close prices for a specific time period."),
        new ChartVariant("Lollipop", "Lollipop", "An alternative to a bar chart, using a dot at the end of a line segment to represent a value, reducing visual clutter."),
        new ChartVariant("BandChart", "Band", "A chart that displays a range or band (e.g., confidence interval) with a central line or rule representing a key value like the mean."),
        new ChartVariant("Barcode", "Barcode", "A chart that represents events or data points over a timeline as a series of vertical lines, resembling a barcode."),
        new ChartVariant("BarTick", "Bar and Tick", "A combination chart that might show a range with a tick mark indicating a specific value, similar to a box plot's whisker.")
    };


    /**
     * Declared after CHART_VARIANTS and before DESCRIPTOR, so the variant images load first and
     * this base image exists by the time buildDescriptor reads it.
     */
    static BufferedImage baseThumbnail = ImageUtilities.loadThumbnailFromFilePath(THUMBNAIL_PATH, THUMBNAIL_WIDTH,THUMBNAIL_HEIGHT);

    /**
     * Eager construction at class initialisation; an exception from buildDescriptor shows up as a
     * class initialisation error.
     */
    public static final ComponentDescriptor DESCRIPTOR = buildDescriptor();

    private static ComponentDescriptor buildDescriptor() {
        
        // Builds the same path ChartVariant computes for "Candlestick", so the base entry starts
        // with exactly the Candlestick variant's properties.
        JsonObject defaultJson = ComponentUtilities.getPropertiesFromFilePath(
            "/props/variants/" + "RuleChart" + "/" + "Candlestick" + ".props.json"
        );

        ComponentDescriptorImpl.ComponentBuilder builder = 
            ComponentDescriptorImpl.ComponentBuilder.newBuilder()
                .setPaletteCategory("Ultra Charts")
                .setId(COMPONENT_ID)
                .setModuleId("com.zentevo.UltraCharts")
                .setSchema(ComponentUtilities.getSchemaFromFilePath(PROPS_SCHEMA_PATH))
                .setName("UltraCharts Rule Chart")
                .addPaletteEntry(
                    COMPONENT_ID,
                    COMPONENT_NAME,
                    COMPONENT_DESCRIPTION,
                    baseThumbnail,
                    defaultJson
                );

                // Add chart variants to the builder
                for (ChartVariant variant : CHART_VARIANTS) {
                    // Reads each variant's properties file here and pairs it with the thumbnail
                    // that variant loaded in its constructor.
                    builder.addPaletteEntry(
                        variant.id,
                        variant.name,
                        variant.description,
                        variant.thumbnail,
                        ComponentUtilities.getPropertiesFromFilePath(variant.variantPath)
                    );
                }
            // Collect the event descriptors for each class event.
            List eventDescriptors = new ArrayList<>();
            // Converts each JSON event file into a descriptor, keeping the CLASS_EVENTS order.
            for (ClassEventDescriptor eventDescriptor : CLASS_EVENTS) {
                eventDescriptors.add(
                    ComponentUtilities.getEventDescriptor(eventDescriptor.eventPath, eventDescriptor.id, eventDescriptor.description)
                );
            }

            // Apply the events and build the descriptor
            builder = builder.setEvents(eventDescriptors)
                .setDefaultMetaName(COMPONENT_DEFAULT_NAME)
                .setResources(UltraChartsComponents.BROWSER_RESOURCES);
                    
            // Builds only after every palette entry, the events and the resources are in place.
            return builder.build();
    }

}
