// Stand-in for the host platform: the settings a managed tag provider is created with.
package com.inductiveautomation.ignition.gateway.tags.managed;

public class ManagedTagProviderConfiguration {
    private final String name;
    private final boolean allowTagCustomization;
    private final boolean allowTagDeletion;
    private final boolean persistTags;
    private final boolean allowDefaultWriteHandling;

    private ManagedTagProviderConfiguration(Builder builder) {
        this.name = builder.name;
        this.allowTagCustomization = builder.allowTagCustomization;
        this.allowTagDeletion = builder.allowTagDeletion;
        this.persistTags = builder.persistTags;
        this.allowDefaultWriteHandling = builder.allowDefaultWriteHandling;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    boolean isAllowTagDeletion() {
        return allowTagDeletion;
    }

    public static class Builder {
        private final String name;
        private boolean allowTagCustomization;
        private boolean allowTagDeletion;
        private boolean persistTags;
        private boolean allowDefaultWriteHandling;

        private Builder(String name) {
            this.name = name;
        }

        public Builder allowTagCustomization(boolean allow) {
            this.allowTagCustomization = allow;
            return this;
        }

        public Builder allowTagDeletion(boolean allow) {
            this.allowTagDeletion = allow;
            return this;
        }

        public Builder persistTags(boolean persist) {
            this.persistTags = persist;
            return this;
        }

        public Builder allowDefaultWriteHandling(boolean allow) {
            this.allowDefaultWriteHandling = allow;
            return this;
        }

        public ManagedTagProviderConfiguration build() {
            return new ManagedTagProviderConfiguration(this);
        }
    }
}
