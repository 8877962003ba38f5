// Stand-in for the host platform: the results of a browse.
package com.inductiveautomation.ignition.common.browsing;

import java.util.List;

public class Results<T> {
    private final List<T> results;

    public Results(List<T> results) {
        this.results = List.copyOf(results);
    }

    public List<T> getResults() {
        return results;
    }
}
