package com.zentevo.gateway;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Optional bearer-token check in front of the routes. With no token configured, every request
 * passes and the route's own permission applies.
 */
public final class RequestAuth
{
    private static final String TOKEN_PROPERTY = "gatewayAnalyzer.apiToken";
    private static final String TOKEN_ENV = "GATEWAY_ANALYZER_API_TOKEN";
    private static final String BEARER_PREFIX = "Bearer ";

    private RequestAuth()
    {
    }

    /**
     * Returns false after sending 401 when a token is configured and the request does not carry
     * "Authorization: Bearer <token>".
     */
    public static boolean authorize(RequestContext context, HttpServletResponse response)
    {
        String token = configuredToken();
        if (token == null)
        {
            return true;
        }
        String header = context.getRequest().getHeader("Authorization");
        if (header != null && header.startsWith(BEARER_PREFIX) && token.equals(header.substring(BEARER_PREFIX.length()).trim()))
        {
            return true;
        }
        try
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
        }
        catch (IOException ignored)
        {
            // The client is gone; the request is refused all the same.
        }
        return false;
    }

    /**
     * The system property wins over the environment variable; blank values count as unset.
     */
    private static String configuredToken()
    {
        String prop = System.getProperty(TOKEN_PROPERTY);
        if (prop != null && !prop.isBlank())
        {
            return prop.trim();
        }
        String env = System.getenv(TOKEN_ENV);
        return env != null && !env.isBlank() ? env.trim() : null;
    }
}
