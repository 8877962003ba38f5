/*
 * Shared base for monitors that holds the gateway context and a logger. It adds helpers to round
 * numbers, await async gateway calls, flatten datasets and property sets, and call getters by
 * name.
 */
package com.zentevo.gateway.monitor;

import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.gateway.dataset.DatasetUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMonitor implements Monitor {
    protected final GatewayContext context;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected BaseMonitor(GatewayContext context) {
        this.context = context;
    }

    /**
     * Works from the double's decimal string, so round(2.345, 2) gives 2.35 with halves rounding
     * up.
     */
    protected static double round(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Waits at most 30 seconds. A timeout, interruption or failure all surface as
     * IllegalStateException with the cause attached.
     */
    protected static <T> T await(CompletableFuture<T> future) {
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Async gateway operation failed", e);
        }
    }

    protected static List<Map<String, Object>> toRows(Dataset dataset) {
        return DatasetUtils.toRecords(dataset);
    }

    /**
     * Null gives an empty map. Otherwise property names map to values in iteration order, and a
     * later duplicate name overwrites an earlier one.
     */
    protected static Map<String, Object> toMap(PropertySet propertySet) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (propertySet == null) {
            return out;
        }
        Iterator<PropertyValue> iterator = propertySet.iterator();
        while (iterator.hasNext()) {
            PropertyValue next = iterator.next();
            out.put(next.getProperty().getName(), next.getValue());
        }
        return out;
    }

    /**
     * Only public no-argument methods are found. A null target, a missing method or a thrown
     * exception gives empty, as does a null return.
     */
    protected static Optional<Object> invokeGetter(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return Optional.ofNullable(method.invoke(target));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
