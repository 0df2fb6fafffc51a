/*
 * Stands in for the automation platform's record set: a header row and the rows under it.
 */
package org.nordador.orqa.recordset;

import java.util.ArrayList;
import java.util.List;

public class Recordset {

    private final List<String> header = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    /**
     * The first row of the table is the header.
     */
    public Recordset(List<? extends List<?>> table) {
        for (Object name : table.get(0)) {
            header.add(String.valueOf(name));
        }
        for (List<?> row : table.subList(1, table.size())) {
            rows.add(new ArrayList<>(row));
        }
    }

    public List<String> getHeader() {
        return header;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public Object getValue(int row, String column) {
        return rows.get(row).get(header.indexOf(column));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.join(" | ", header));
        for (List<Object> row : rows) {
            text.append('\n');
            for (int i = 0; i < row.size(); i++) {
                text.append(i > 0 ? " | " : "").append(row.get(i));
            }
        }
        return text.toString();
    }
}
