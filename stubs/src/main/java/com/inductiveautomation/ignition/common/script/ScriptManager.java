// Stand-in for the host platform's script manager: script modules by their path.
package com.inductiveautomation.ignition.common.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptManager {
    private final Map<String, Object> modules = new LinkedHashMap<>();

    public void addScriptModule(String path, Object module) {
        modules.put(path, module);
    }

    public Object getScriptModule(String path) {
        return modules.get(path);
    }
}
