// Stand-in for the host platform's HTTP routes: the request as a route handler sees it.
package com.inductiveautomation.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RequestContext {
    private final HttpServletRequest request;
    private final HttpMethod method;

    public RequestContext(HttpServletRequest request, HttpMethod method) {
        this.request = request;
        this.method = method;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public String readBody() throws IOException {
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
