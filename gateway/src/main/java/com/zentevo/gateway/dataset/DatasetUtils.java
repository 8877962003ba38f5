/*
 * Turns an Ignition Dataset into plain row maps and counts its cells, treating a null dataset as
 * empty.
 */
package com.zentevo.gateway.dataset;

import com.inductiveautomation.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatasetUtils {

    private DatasetUtils() {
    }

    /**
     * Gives one LinkedHashMap per row, keyed in column order; a repeated column name keeps only
     * its last column's value. Example: a 2×3 dataset yields two maps of three entries. A null
     * dataset gives an empty, mutable list.
     */
    public static List<Map<String, Object>> toRecords(Dataset dataset) {
        List<Map<String, Object>> records = new ArrayList<>();
        if (dataset == null) {
            return records;
        }

        List<String> columns = dataset.getColumnNames();
        for (int row = 0; row < dataset.getRowCount(); row++) {
            Map<String, Object> record = new LinkedHashMap<>();
            for (int col = 0; col < dataset.getColumnCount(); col++) {
                String columnName = columns.get(col);
                Object value = dataset.getValueAt(row, col);
                record.put(columnName, value);
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Example: 4 rows by 5 columns gives 20; null gives 0.
     */
    public static int cellCount(Dataset dataset) {
        if (dataset == null) {
            return 0;
        }
        return dataset.getRowCount() * Math.max(0, dataset.getColumnCount());
    }
}
