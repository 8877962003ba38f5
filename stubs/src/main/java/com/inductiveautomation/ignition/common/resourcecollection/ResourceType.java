// Stand-in for the host platform: the id of a kind of configuration resource.
package com.inductiveautomation.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
}
