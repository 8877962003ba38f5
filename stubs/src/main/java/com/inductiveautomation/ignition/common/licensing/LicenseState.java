// Stand-in for the host platform's licensing: licensing always refuses, so the state is an expired trial.
package com.inductiveautomation.ignition.common.licensing;

public final class LicenseState {
    private final LicenseMode licenseMode = LicenseMode.Trial;
    private final boolean trialExpired = true;

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    @Override
    public String toString() {
        return "LicenseState[mode=" + licenseMode + ", trialExpired=" + trialExpired + "]";
    }
}
