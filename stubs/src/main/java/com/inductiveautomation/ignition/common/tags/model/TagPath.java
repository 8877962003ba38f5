// Stand-in for the host platform: a tag path, "[provider]folder/tag".
package com.inductiveautomation.ignition.common.tags.model;

/**
 * A concrete class here, whereas the platform's TagPath is an interface.
 */
public class TagPath {
    private final String provider;
    private final String path;

    public TagPath(String provider, String path) {
        this.provider = provider;
        this.path = path == null ? "" : path;
    }

    String provider() {
        return provider;
    }

    String path() {
        return path;
    }

    TagPath child(String name) {
        return new TagPath(provider, path.isEmpty() ? name : path + "/" + name);
    }

    @Override
    public String toString() {
        return (provider != null ? "[" + provider + "]" : "") + path;
    }
}
