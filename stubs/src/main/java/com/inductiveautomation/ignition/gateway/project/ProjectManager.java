// Stand-in for the host platform: the projects of the fixture's "projects" section, in fixture order.
package com.inductiveautomation.ignition.gateway.project;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.inductiveautomation.ignition.common.project.GlobalProps;
import com.inductiveautomation.ignition.common.script.ProjectScriptDiagnostic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectManager {
    public static class Project {
        private String name;
        private boolean enabled;
        private boolean inheritable;
        private String parent;
        private String lastModified;
        private String publishedDate;
        @SerializedName("requiredRoles")
        private GlobalProps props;
        @SerializedName("gatewayScripts")
        private List<ProjectScriptDiagnostic> scripts;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getParentProjectName() {
            return parent;
        }

        public String getLastModified() {
            return lastModified;
        }

        public String getPublishedDate() {
            return publishedDate;
        }

        public int getStartupResourceCount() {
            return (int) scripts().stream()
                    .filter(script -> script.getType() == ProjectScriptDiagnostic.DiagnosticType.STARTUP)
                    .count();
        }

        private List<ProjectScriptDiagnostic> scripts() {
            return scripts == null ? List.of() : scripts;
        }
    }

    public record ProjectManifest(boolean enabled, boolean inheritable, String parent) {
    }

    private final Map<String, Project> projects = new LinkedHashMap<>();

    public ProjectManager(JsonObject fixture) {
        if (fixture.has("projects")) {
            for (Project project : new Gson().fromJson(fixture.get("projects"), Project[].class)) {
                projects.put(project.name, project);
            }
        }
    }

    public List<String> getNames() {
        return List.copyOf(projects.keySet());
    }

    public Project getProject(String name) {
        return projects.get(name);
    }

    public GlobalProps getProjectProps(String name) {
        Project project = projects.get(name);
        if (project == null) {
            throw new IllegalArgumentException("No such project: " + name);
        }
        return project.props != null ? project.props : new GlobalProps();
    }

    /**
     * A project without a parent has an empty parent name.
     */
    public Map<String, ProjectManifest> getManifests() {
        Map<String, ProjectManifest> manifests = new LinkedHashMap<>();
        projects.forEach((name, project) -> manifests.put(name,
                new ProjectManifest(project.enabled, project.inheritable, project.parent == null ? "" : project.parent)));
        return manifests;
    }

    public List<ProjectScriptDiagnostic> getProjectScriptDiagnostics(String projectName,
            ProjectScriptDiagnostic.DiagnosticType type) {
        Project project = projects.get(projectName);
        if (project == null) {
            return List.of();
        }
        return project.scripts().stream().filter(script -> script.getType() == type).toList();
    }
}
