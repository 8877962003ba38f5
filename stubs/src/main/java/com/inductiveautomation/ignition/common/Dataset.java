// Stand-in for the host platform: a table of rows and named columns.
package com.inductiveautomation.ignition.common;

import java.util.List;

public interface Dataset {
    List<String> getColumnNames();

    int getRowCount();

    int getColumnCount();

    Object getValueAt(int row, int col);
}
