// Stand-in for the host platform: the kinds of tag tree nodes.
package com.inductiveautomation.ignition.common.tags.config.types;

public enum TagObjectType {
    Folder,
    AtomicTag,
    UdtInstance
}
