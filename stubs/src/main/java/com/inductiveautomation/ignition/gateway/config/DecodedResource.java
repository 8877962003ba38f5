// Stand-in for the host platform: a named configuration resource.
package com.inductiveautomation.ignition.gateway.config;

public record DecodedResource(String name, boolean enabled) {
}
