// Stand-in for the host platform: the tag properties read by name, each with the type of its value.
package com.inductiveautomation.ignition.common.tags.config.properties;

import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

public final class WellKnownTagProps {
    public static final TypedProperty<String> TagGroup = new TypedProperty<>("tagGroup");
    public static final TypedProperty<DataType> DataType = new TypedProperty<>("dataType");
    public static final TypedProperty<Object> EventScripts = new TypedProperty<>("eventScripts");

    private WellKnownTagProps() {
    }

    public static final class TypedProperty<T> extends Property {
        private TypedProperty(String name) {
            super(name);
        }
    }
}
