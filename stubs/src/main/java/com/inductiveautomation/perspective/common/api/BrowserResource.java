// Stand-in for the host platform's component API: a file the browser loads for a component.
package com.inductiveautomation.perspective.common.api;

public record BrowserResource(String name, String path) {
}
