// Stand-in for the host platform: a user source and its users.
package com.inductiveautomation.ignition.gateway.user;

import com.inductiveautomation.ignition.common.user.User;

import java.util.Collection;
import java.util.List;

public class UserSourceProfile {
    private String name;
    private boolean enabled;
    private List<User> users;

    public String getName() {
        return name;
    }

    boolean isEnabled() {
        return enabled;
    }

    public Collection<User> getUsers() {
        return users == null ? List.of() : users;
    }
}
