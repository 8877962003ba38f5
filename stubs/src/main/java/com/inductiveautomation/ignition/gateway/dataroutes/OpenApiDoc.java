// Stand-in for the host platform's HTTP routes: the API documentation of one route.
package com.inductiveautomation.ignition.gateway.dataroutes;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.jsonschema.JsonType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenApiDoc {
    private final List<String> tags = new ArrayList<>();
    private String summary;
    private String description;
    private final List<QueryParameter> queryParameters = new ArrayList<>();
    private RequestBody requestBody;
    private final Map<Integer, String> responses = new LinkedHashMap<>();

    public record QueryParameter(String name, String description, boolean required, JsonType type,
                                 JsonElement defaultValue) {
    }

    public record RequestBody(String description, boolean required, String contentType, JsonObject schema,
                              JsonObject example) {
    }

    public OpenApiDoc tag(String tag) {
        tags.add(tag);
        return this;
    }

    public OpenApiDoc summary(String summary) {
        this.summary = summary;
        return this;
    }

    public OpenApiDoc description(String description) {
        this.description = description;
        return this;
    }

    public OpenApiDoc queryParameter(String name, String description, boolean required, JsonType type,
                                     JsonElement defaultValue) {
        queryParameters.add(new QueryParameter(name, description, required, type, defaultValue));
        return this;
    }

    public OpenApiDoc requestBody(String description, boolean required, String contentType, JsonObject schema,
                                  JsonObject example) {
        requestBody = new RequestBody(description, required, contentType, schema, example);
        return this;
    }

    public OpenApiDoc response(int status, String description) {
        responses.put(status, description);
        return this;
    }
}
