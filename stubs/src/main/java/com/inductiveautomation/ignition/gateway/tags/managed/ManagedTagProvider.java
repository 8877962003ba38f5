// Stand-in for the host platform: a tag provider whose tags the module itself configures and writes.
package com.inductiveautomation.ignition.gateway.tags.managed;

import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;

import java.util.Date;
import java.util.List;

public class ManagedTagProvider extends TagProvider {
    private final ManagedTagProviderConfiguration configuration;

    public ManagedTagProvider(ManagedTagProviderConfiguration configuration) {
        super(configuration.getName());
        this.configuration = configuration;
    }

    /** Creates the tag, with any missing folders, or changes its data type. Paths are "folder/tag". */
    public void configureTag(String path, DataType dataType) {
        configure(path, dataType);
    }

    public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {
        setValue(path, value, quality, timestamp);
    }

    public void removeTag(String path) {
        if (!configuration.isAllowTagDeletion()) {
            throw new IllegalStateException("Provider " + getName() + " does not allow tag deletion.");
        }
        remove(path);
    }

    @Override
    public List<String> describeTags() {
        return super.describeTags();
    }
}
