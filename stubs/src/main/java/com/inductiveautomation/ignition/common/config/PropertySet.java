// Stand-in for the host platform: a set of property values, in the order they were given.
package com.inductiveautomation.ignition.common.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertySet implements Iterable<PropertyValue> {
    private final List<PropertyValue> values = new ArrayList<>();

    public PropertySet(Map<String, ?> values) {
        values.forEach((name, value) -> this.values.add(new PropertyValue(new Property(name), value)));
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values.iterator();
    }
}
