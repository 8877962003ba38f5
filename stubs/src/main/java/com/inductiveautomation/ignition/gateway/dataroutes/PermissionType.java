// Stand-in for the host platform's HTTP routes: the permission a route asks for.
package com.inductiveautomation.ignition.gateway.dataroutes;

public enum PermissionType {
    READ,
    WRITE
}
