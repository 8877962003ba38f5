/*
 * Holds one active flag and a listener list, pushing the flag to every listener whenever it is
 * set, even to the same value, and again to all listeners whenever one is added. The flag starts
 * false and isActive never returns null.
 */
package com.zentevo.gateway.license;

import java.util.ArrayList;
import java.util.List;

public class ActivationState {
    private Boolean active = false;
    private List<LicenseListener> listeners = new ArrayList<>();

    public Boolean isActive(){
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
        notifyListeners();
    }

    public void notifyListeners() {
        listeners.forEach(l -> l.onLicenseChanged(this.active));
    }

    public void addListener(LicenseListener listener) {
        this.listeners.add(listener);
        notifyListeners();
    }

    public void removeListener(LicenseListener listener) {
        this.listeners.remove(listener);
    }
}
