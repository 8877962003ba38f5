// Stand-in for the host platform's JSON types: parsing handed on to gson.
package com.inductiveautomation.ignition.common.gson;

import java.io.Reader;

public final class JsonParser {
    private JsonParser() {
    }

    public static JsonElement parseString(String json) {
        return JsonElement.wrap(com.google.gson.JsonParser.parseString(json));
    }

    public static JsonElement parseReader(Reader reader) {
        return JsonElement.wrap(com.google.gson.JsonParser.parseReader(reader));
    }
}
