// Stand-in for the host platform: a user of a user source, filled from the fixture.
package com.inductiveautomation.ignition.common.user;

import java.util.List;

public class User {
    public static final String Username = "username";
    public static final String FirstName = "firstName";
    public static final String LastName = "lastName";

    private String username;
    private String firstName;
    private String lastName;
    private List<String> roles;
    private List<ContactInfo> contactInfo;

    public String get(String property) {
        return switch (property) {
            case Username -> username;
            case FirstName -> firstName;
            case LastName -> lastName;
            default -> null;
        };
    }

    public List<String> getRoles() {
        return roles == null ? List.of() : roles;
    }

    public List<ContactInfo> getContactInfo() {
        return contactInfo == null ? List.of() : contactInfo;
    }
}
