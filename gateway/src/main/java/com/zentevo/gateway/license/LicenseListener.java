/*
 * Callback through which ActivationState pushes each license flag value.
 */
package com.zentevo.gateway.license;

public interface LicenseListener {
    public void onLicenseChanged(boolean active);
}
