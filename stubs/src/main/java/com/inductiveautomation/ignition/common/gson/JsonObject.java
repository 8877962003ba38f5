// Stand-in for the host platform's JSON types: an object handing on to a gson object.
package com.inductiveautomation.ignition.common.gson;

public class JsonObject extends JsonElement {

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject delegate) {
        super(delegate);
    }

    private com.google.gson.JsonObject object() {
        return (com.google.gson.JsonObject) delegate;
    }

    public void addProperty(String property, Boolean value) {
        object().addProperty(property, value);
    }
}
