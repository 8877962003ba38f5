// Stand-in for the host platform's HTTP routes: the routes a module mounts, kept for the host to serve.
package com.inductiveautomation.ignition.gateway.dataroutes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RouteGroup {
    private final Map<String, String> openApiGroups = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();

    public void addOpenApiGroup(String name, String tag) {
        openApiGroups.put(name, tag);
    }

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    public List<Route> getRoutes() {
        return List.copyOf(routes);
    }

    public record Route(String path, HttpMethod method, String type, List<String> acceptedTypes,
                        PermissionType permission, OpenApiDoc openApi, RouteHandler handler) {
    }

    public final class RouteBuilder {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private String type;
        private List<String> acceptedTypes = List.of();
        private PermissionType permission;
        private final OpenApiDoc openApi = new OpenApiDoc();
        private RouteHandler handler;

        private RouteBuilder(String path) {
            this.path = path;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteBuilder type(String type) {
            this.type = type;
            return this;
        }

        public RouteBuilder acceptedTypes(String... types) {
            acceptedTypes = List.of(types);
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) {
            this.permission = permission;
            return this;
        }

        public RouteBuilder openApi(java.util.function.Consumer<OpenApiDoc> describe) {
            describe.accept(openApi);
            return this;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public void mount() {
            routes.add(new Route(path, method, type, acceptedTypes, permission, openApi, handler));
        }
    }
}
