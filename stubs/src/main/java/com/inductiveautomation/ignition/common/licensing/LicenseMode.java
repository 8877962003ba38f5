// Stand-in for the host platform's licensing: the modes a licence can be in.
package com.inductiveautomation.ignition.common.licensing;

public enum LicenseMode {
    Activated,
    Trial
}
