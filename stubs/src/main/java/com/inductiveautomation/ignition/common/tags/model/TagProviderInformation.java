// Stand-in for the host platform: a tag provider's status.
package com.inductiveautomation.ignition.common.tags.model;

import com.inductiveautomation.ignition.common.sqltags.model.BasicInformation;

import java.util.List;

public class TagProviderInformation {
    private final String name;
    private final int tagCount;
    private final List<BasicInformation> groupInfo;

    public TagProviderInformation(String name, int tagCount, List<BasicInformation> groupInfo) {
        this.name = name;
        this.tagCount = tagCount;
        this.groupInfo = List.copyOf(groupInfo);
    }

    public String getName() {
        return name;
    }

    public int getTagCount() {
        return tagCount;
    }

    public List<BasicInformation> getGroupInfo() {
        return groupInfo;
    }
}
