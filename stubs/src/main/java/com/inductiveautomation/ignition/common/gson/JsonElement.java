// Stand-in for the host platform's JSON types: an element handing on to a gson element.
package com.inductiveautomation.ignition.common.gson;

public class JsonElement {
    final com.google.gson.JsonElement delegate;

    JsonElement(com.google.gson.JsonElement delegate) {
        this.delegate = delegate;
    }

    static JsonElement wrap(com.google.gson.JsonElement element) {
        return element.isJsonObject() ? new JsonObject(element.getAsJsonObject()) : new JsonElement(element);
    }

    public com.google.gson.JsonElement toGson() {
        return delegate;
    }

    public JsonObject getAsJsonObject() {
        return this instanceof JsonObject o ? o : new JsonObject(delegate.getAsJsonObject());
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
