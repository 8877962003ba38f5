// Stand-in for the host platform: the description of a configuration resource type and its default.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

public final class ResourceTypeMeta<T> {
    private final Class<T> configClass;
    private final boolean singleton;
    private final ResourceType resourceType;
    private final String categoryName;
    private final T defaultConfig;

    private ResourceTypeMeta(Builder<T> builder) {
        configClass = builder.configClass;
        singleton = builder.singleton;
        resourceType = builder.resourceType;
        categoryName = builder.categoryName;
        defaultConfig = builder.defaultConfig;
    }

    public static <T> Builder<T> newBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public T getDefaultConfig() {
        return defaultConfig;
    }

    public static final class Builder<T> {
        private final Class<T> configClass;
        private boolean singleton;
        private ResourceType resourceType;
        private String categoryName;
        private T defaultConfig;

        private Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> singleton() {
            singleton = true;
            return this;
        }

        public Builder<T> resourceType(ResourceType type) {
            resourceType = type;
            return this;
        }

        public Builder<T> categoryName(String name) {
            categoryName = name;
            return this;
        }

        public Builder<T> defaultConfig(T config) {
            defaultConfig = config;
            return this;
        }

        public ResourceTypeMeta<T> build() {
            return new ResourceTypeMeta<>(this);
        }
    }
}
