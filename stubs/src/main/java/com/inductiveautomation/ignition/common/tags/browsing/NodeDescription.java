// Stand-in for the host platform: one node returned by a tag browse.
package com.inductiveautomation.ignition.common.tags.browsing;

import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

public class NodeDescription {
    private final TagPath fullPath;
    private final TagObjectType objectType;
    private final boolean hasChildren;

    public NodeDescription(TagPath fullPath, TagObjectType objectType, boolean hasChildren) {
        this.fullPath = fullPath;
        this.objectType = objectType;
        this.hasChildren = hasChildren;
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    public boolean hasChildren() {
        return hasChildren;
    }
}
