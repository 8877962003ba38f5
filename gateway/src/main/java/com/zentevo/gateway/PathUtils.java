/*
 * String helpers for request paths: one drops a leading slash and a context-path prefix, the other
 * returns the part after a token, starting with a slash.
 */
package com.zentevo.gateway;

public final class PathUtils {
    private PathUtils() {
    }

    /**
     * Example: /ctx/api/x with contextPath ctx gives api/x, but /ctx alone gives ctx because the
     * prefix requires the trailing slash.
     */
    public static String stripContextPath(String path, String contextPath) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String normalized = path.startsWith("/") ? path.substring(1) : path;
        String prefix = contextPath + "/";
        if (normalized.startsWith(prefix)) {
            normalized = normalized.substring(prefix.length());
        }
        return normalized;
    }

    /**
     * indexOf matches the first occurrence anywhere, not only at a segment start: with token /api,
     * /data/api/v1 gives /v1. Without a match the slash-prefixed path is returned.
     */
    public static String extractPathAfter(String normalizedPath, String token) {
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return "/";
        }
        String path = normalizedPath.startsWith("/") ? normalizedPath : "/" + normalizedPath;
        int index = path.indexOf(token);
        if (index >= 0) {
            String result = path.substring(index + token.length());
            if (result.isBlank()) {
                return "/";
            }
            return result.startsWith("/") ? result : "/" + result;
        }
        if (path.equals(token)) {
            return "/";
        }
        return path;
    }
}
