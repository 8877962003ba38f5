// Stand-in for the host platform's licence manager: it holds no platform licence and reports trial mode.
package com.inductiveautomation.ignition.gateway.license;

import com.inductiveautomation.ignition.common.licensing.LicenseDetails;
import com.inductiveautomation.ignition.common.licensing.LicenseState;

import java.util.Optional;

public class LicenseManager {
    private final LicenseState state = new LicenseState();

    public Optional<LicenseDetails> getPlatformLicense() {
        return Optional.empty();
    }

    public String getPlatformLicenseDetails() {
        return "No platform license installed; " + state;
    }
}
