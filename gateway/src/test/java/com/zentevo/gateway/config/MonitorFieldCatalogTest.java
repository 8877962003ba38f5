/*
 * Passes normalizeAndValidateExcluded a mix of padded, blank, duplicate and malformed paths. Valid
 * paths come back trimmed, once each, in first-seen order. Each distinct invalid path is reported
 * once into the caller's list (fooMonitor.users appears twice but is listed once), and blank
 * entries are dropped from both lists.
 */
package com.zentevo.gateway.config;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MonitorFieldCatalogTest {

    @Test
    void keepsValidPathsOnceInOrderAndReportsEachInvalidOne() {
        List<String> invalid = new ArrayList<>();
        List<String> valid = MonitorFieldCatalog.normalizeAndValidateExcluded(Arrays.asList(
                " tagMonitor.tags.tagInventoryFlat ", "", "   ", "userMonitor.users",
                "tagMonitor.tags.tagInventoryFlat", "fooMonitor.users", "userMonitor", "userMonitor.",
                "alarmMonitor..x", "fooMonitor.users"), invalid);
        assertEquals(List.of("tagMonitor.tags.tagInventoryFlat", "userMonitor.users"), valid);
        assertEquals(List.of("fooMonitor.users", "userMonitor", "userMonitor.", "alarmMonitor..x"), invalid);
    }
}
