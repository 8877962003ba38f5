// Stand-in for the host platform: parses "[provider]folder/tag" text into a TagPath.
package com.inductiveautomation.ignition.common.tags.paths.parser;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

public class TagPathParser {
    /** Null for text that is not a tag path. */
    public static TagPath parseSafe(String text) {
        if (text == null) {
            return null;
        }
        String provider = null;
        String path = text.trim();
        if (path.startsWith("[")) {
            int close = path.indexOf(']');
            if (close < 0) {
                return null;
            }
            provider = path.substring(1, close);
            path = path.substring(close + 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new TagPath(provider, path);
    }
}
