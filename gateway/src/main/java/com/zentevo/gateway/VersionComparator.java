/*
 * Decides whether one version string is higher than another by comparing their numeric parts from
 * left to right.
 */
package com.zentevo.gateway;

import java.util.ArrayList;
import java.util.List;

public final class VersionComparator {
    private VersionComparator() {
    }

    /**
     * Missing trailing parts count as 0, so 1.2 against 1.2.0 is equal and gives false, and 1.10
     * beats 1.9 because parts compare as integers. Null or blank input on either side gives false.
     */
    public static boolean isNewerVersion(String latest, String current) {
        if (latest == null || latest.isBlank() || current == null || current.isBlank()) {
            return false;
        }
        int[] latestParts = parseVersionParts(latest);
        int[] currentParts = parseVersionParts(current);
        int max = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < max; i++) {
            int l = i < latestParts.length ? latestParts[i] : 0;
            int c = i < currentParts.length ? currentParts[i] : 0;
            if (l > c) return true;
            if (l < c) return false;
        }
        return false;
    }

    /**
     * Strips one leading v, then splits on runs of non-digits, so v2.3.1-beta4 gives 2, 3, 1, 4. A
     * part too large for int becomes 0, and a string with no digits gives a single 0.
     */
    private static int[] parseVersionParts(String value) {
        String cleaned = value.trim();
        if (cleaned.startsWith("v") || cleaned.startsWith("V")) {
            cleaned = cleaned.substring(1);
        }
        String[] split = cleaned.split("[^0-9]+");
        List<Integer> parts = new ArrayList<>();
        for (String part : split) {
            if (part == null || part.isBlank()) {
                continue;
            }
            try {
                parts.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                parts.add(0);
            }
        }
        if (parts.isEmpty()) {
            return new int[]{0};
        }
        int[] result = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = parts.get(i);
        }
        return result;
    }
}
