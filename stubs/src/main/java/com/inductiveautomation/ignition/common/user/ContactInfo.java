// Stand-in for the host platform: one contact entry of a user.
package com.inductiveautomation.ignition.common.user;

import com.google.gson.annotations.SerializedName;

public class ContactInfo {
    @SerializedName("type")
    private String contactType;
    private String value;

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }
}
