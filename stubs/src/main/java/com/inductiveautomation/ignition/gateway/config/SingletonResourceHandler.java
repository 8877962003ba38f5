// Stand-in for the host platform: keeps the one saved resource of a type, in memory.
package com.inductiveautomation.ignition.gateway.config;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.concurrent.CompletableFuture;

public class SingletonResourceHandler<T> {
    private final ResourceTypeMeta<T> meta;
    private volatile T saved;

    public SingletonResourceHandler(GatewayContext context, ResourceTypeMeta<T> meta) {
        this.meta = meta;
    }

    /** The saved resource, or the type's default until one is saved. */
    public T getResource() {
        T current = saved;
        return current != null ? current : meta.getDefaultConfig();
    }

    public CompletableFuture<Void> updateResource(T resource) {
        saved = resource;
        return CompletableFuture.completedFuture(null);
    }
}
