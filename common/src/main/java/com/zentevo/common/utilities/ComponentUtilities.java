/*
 * Loads JSON from the classpath and assembles Perspective component descriptors from it.
 * buildChartDescriptor reads a chart's props schema and two shared event schemas, then passes
 * them, with fixed ids, names and the shared browser resources, to the Perspective builder. Every
 * read goes through readJsonObject, so a missing or malformed resource fails while the descriptor
 * is built, which for the chart classes is inside their static initializers.
 */
package com.zentevo.common.utilities;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.perspective.common.api.ComponentDescriptor;
import com.inductiveautomation.perspective.common.api.ComponentDescriptorImpl;
import com.inductiveautomation.perspective.common.api.ComponentEventDescriptor;
import com.zentevo.common.UltraChartsComponents;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * Reads the JSON resources the chart descriptors are built from. Paths are absolute classpath
 * paths (leading /).
 */
public class ComponentUtilities {

    public static JsonObject getSchemaFromFilePath(String path) {
        return readJsonObject(path);
    }

    public static JsonObject getPropertiesFromFilePath(String path) {
        return readJsonObject(path);
    }

    /**
     * The JSON at path becomes the event's payload schema; name and description pass through
     * unchanged.
     */
    public static ComponentEventDescriptor getEventDescriptor(String path, String name, String description) {
        return new ComponentEventDescriptor(name, description, readJsonObject(path));
    }

    /**
     * Builds the descriptor of a chart without variants: id "com.zentevo.UltraCharts.<chartName>",
     * props schema "/props/<chartName>.props.json", one base palette entry with no thumbnail and no
     * properties, and the onSelect and onBrush events read from PlotChart's event files.
     */
    public static ComponentDescriptor buildChartDescriptor(String chartName, String displayName) {
        String componentId = "com.zentevo.UltraCharts." + chartName;
        // Every chart reads the same PlotChart event files, so editing them changes the events of
        // all charts built here.
        List<ComponentEventDescriptor> eventDescriptors = List.of(
            getEventDescriptor("/events/PlotChart/onSelect.json", "onSelect",
                "Triggered when a datum is selected (via hover pointer input or click). The payload contains the nearest datum that Plot assigned to the pointer."),
            getEventDescriptor("/events/PlotChart/onBrush.json", "onBrush",
                "Triggered when a brush selection completes. Includes the pixel rectangle and, when invertible, the x/y data-domain ranges.")
        );

        // For chartName "BarChart" the id is "com.zentevo.UltraCharts.BarChart", the schema
        // "/props/BarChart.props.json" and the default meta name "UltraCharts-BarChart"; the id is
        // reused as the single palette entry's id.
        return ComponentDescriptorImpl.ComponentBuilder.newBuilder()
            .setPaletteCategory("Ultra Charts")
            .setId(componentId)
            .setModuleId("com.zentevo.UltraCharts")
            .setSchema(getSchemaFromFilePath("/props/" + chartName + ".props.json"))
            .setName("UltraCharts " + displayName)
            .addPaletteEntry(componentId, displayName, "A flexible " + chartName + " chart.", null, null)
            .setEvents(eventDescriptors)
            .setDefaultMetaName("UltraCharts-" + chartName)
            .setResources(UltraChartsComponents.BROWSER_RESOURCES)
            .build();
    }

    private static JsonObject readJsonObject(String path) {
        // An absent resource comes back as null, and requireNonNull turns that into an exception
        // naming the path instead of a failure inside the reader.
        InputStream stream = Objects.requireNonNull(ComponentUtilities.class.getResourceAsStream(path), "Missing resource " + path);
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // getAsJsonObject throws when the top level is an array or a primitive, so each
            // resource must hold one JSON object.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
