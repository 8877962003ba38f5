// Stand-in for the host platform: tag data types.
package com.inductiveautomation.ignition.common.sqltags.model.types;

public enum DataType {
    Int1,
    Int2,
    Int4,
    Int8,
    Float4,
    Float8,
    Boolean,
    String,
    DateTime,
    DataSet
}
