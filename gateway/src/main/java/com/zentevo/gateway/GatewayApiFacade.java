/*
 * Exposes the analyzer's current snapshot, its resources, modules and datasources, and the
 * analysis package as maps, lists or text. Every public method asks the suppliers for the
 * collector and, where needed, the analysis service at call time, so the facade can be built
 * before either exists. A call made while a supplier still yields null fails with
 * IllegalStateException. Converting a snapshot relies on each part's own toMap.
 */
package com.zentevo.gateway;

import com.zentevo.common.model.Mappable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Facade that gives the Gateway Analyzer's collected results and analysis package as maps and text.
 */
public class GatewayApiFacade {
    /**
     * Holding suppliers rather than instances means each call sees whatever collector or service
     * the supplier returns at that moment.
     */
    private final Supplier<AnalyzerCollector> collectorSupplier;
    private final Supplier<AnalysisPackageService> analysisSupplier;

    public GatewayApiFacade(Supplier<AnalyzerCollector> collectorSupplier,
            Supplier<AnalysisPackageService> analysisSupplier) {
        this.collectorSupplier = collectorSupplier;
        this.analysisSupplier = analysisSupplier;
    }

    public Map<String, Object> snapshot() {
        return collector().getSnapshot().toMap();
    }

    public Map<String, Object> resourcesSnapshot() {
        return collector().getSnapshot().getResources().toMap();
    }

    public List<Map<String, Object>> modulesSnapshot() {
        return toMapList(collector().getSnapshot().getModules());
    }

    public List<Map<String, Object>> datasourcesSnapshot() {
        return toMapList(collector().getSnapshot().getDatasources());
    }

    /**
     * Refreshes before reading, so the map reflects a new collection. The two collector() calls
     * each query the supplier separately.
     */
    public Map<String, Object> refreshedSnapshot() {
        collector().refresh();
        return collector().getSnapshot().toMap();
    }

    /**
     * Both analysis methods build from the snapshot as it stands; neither refreshes the collector
     * first.
     */
    public Map<String, Object> analysisPackage() {
        return analysisService().buildPackage(collector().getSnapshot());
    }

    public String analysisPackageText() {
        return analysisService().buildPackageText(collector().getSnapshot());
    }

    private AnalyzerCollector collector() {
        AnalyzerCollector collector = collectorSupplier.get();
        if (collector == null) {
            throw new IllegalStateException("Gateway Analyzer collector is not initialized.");
        }
        return collector;
    }

    private AnalysisPackageService analysisService() {
        AnalysisPackageService analysisService = analysisSupplier.get();
        if (analysisService == null) {
            throw new IllegalStateException("Gateway Analyzer analysis package service is not initialized.");
        }
        return analysisService;
    }

    /**
     * Converts each Mappable, in list order, into its own map; an empty list gives an empty result
     * list.
     */
    private static <T extends Mappable> List<Map<String, Object>> toMapList(List<T> values) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (T value : values) {
            result.add(value.toMap());
        }
        return result;
    }
}
