package com.zentevo.common.utilities;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.perspective.common.api.ComponentEventDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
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

    public static ComponentEventDescriptor getEventDescriptor(String path, String name, String description) {
        return new ComponentEventDescriptor(name, description, readJsonObject(path));
    }

    private static JsonObject readJsonObject(String path) {
        InputStream stream = Objects.requireNonNull(ComponentUtilities.class.getResourceAsStream(path), "Missing resource " + path);
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
