// Stand-in for the host platform's JSON schema types.
package com.inductiveautomation.ignition.common.jsonschema;

public enum JsonType {
    STRING,
    BOOLEAN
}
