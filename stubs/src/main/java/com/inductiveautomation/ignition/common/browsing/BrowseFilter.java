// Stand-in for the host platform: a browse filter; NONE lets every node through.
package com.inductiveautomation.ignition.common.browsing;

public class BrowseFilter {
    public static final BrowseFilter NONE = new BrowseFilter();

    private BrowseFilter() {
    }
}
