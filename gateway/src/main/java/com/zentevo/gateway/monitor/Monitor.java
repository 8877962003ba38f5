/*
 * Contract for a named collector that returns a diagnostic snapshot.
 */
package com.zentevo.gateway.monitor;

public interface Monitor {
    String getName();

    Object collect();
}
