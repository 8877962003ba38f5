// Stand-in for the host platform's HTTP routes: answers one request; a returned value is written as the body.
package com.inductiveautomation.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext context, HttpServletResponse response) throws Exception;
}
