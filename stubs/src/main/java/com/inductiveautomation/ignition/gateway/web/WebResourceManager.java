// Stand-in for the host platform: web ports and the web server certificate from the fixture's "web" section.
package com.inductiveautomation.ignition.gateway.web;

import com.google.gson.JsonObject;

import java.time.Instant;

public class WebResourceManager {
    private final int httpPort;
    private final int httpsPort;
    private final String sslProvider;
    private final Instant certificateExpiration;

    public WebResourceManager(JsonObject fixture) {
        JsonObject web = fixture.has("web") ? fixture.getAsJsonObject("web") : new JsonObject();
        httpPort = web.has("httpPort") ? web.get("httpPort").getAsInt() : 0;
        httpsPort = web.has("httpsPort") ? web.get("httpsPort").getAsInt() : 0;
        sslProvider = web.has("sslProvider") ? web.get("sslProvider").getAsString() : null;
        certificateExpiration = web.has("certificateExpiration")
                ? Instant.parse(web.get("certificateExpiration").getAsString())
                : null;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getSslProvider() {
        return sslProvider;
    }

    public Instant getCertificateExpiration() {
        return certificateExpiration;
    }

    public String getCertificateState() {
        if (certificateExpiration == null) {
            return "None";
        }
        return certificateExpiration.isAfter(Instant.now()) ? "Valid" : "Expired";
    }
}
