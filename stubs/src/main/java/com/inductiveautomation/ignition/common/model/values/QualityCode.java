// Stand-in for the host platform: a value quality, known by its name (e.g. "Good", "Bad_NotFound").
package com.inductiveautomation.ignition.common.model.values;

public class QualityCode {
    public static final QualityCode Good = new QualityCode("Good");

    private final String name;

    public QualityCode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
