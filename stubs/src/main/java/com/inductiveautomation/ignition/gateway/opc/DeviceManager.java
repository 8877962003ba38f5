// Stand-in for the host platform: the devices of the fixture's "devices" section.
package com.inductiveautomation.ignition.gateway.opc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class DeviceManager {
    public static class Device {
        private String name;
        private String state;
        private boolean enabled;

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private final List<Device> devices;

    public DeviceManager(JsonObject fixture) {
        devices = fixture.has("devices")
                ? List.of(new Gson().fromJson(fixture.get("devices"), Device[].class))
                : List.of();
    }

    public List<Device> getDevices() {
        return devices;
    }
}
