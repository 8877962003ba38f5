// Stand-in for the host platform's HTTP routes: the request methods a route answers.
package com.inductiveautomation.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    POST
}
