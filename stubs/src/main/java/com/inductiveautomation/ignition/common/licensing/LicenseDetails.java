// Stand-in for the host platform's licensing: details of an installed licence (none is ever installed).
package com.inductiveautomation.ignition.common.licensing;

import java.util.Date;
import java.util.Optional;

public interface LicenseDetails {
    String getModuleId();

    Optional<Date> getExpirationDate();
}
