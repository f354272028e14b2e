/* Stands in for the host application server: a scan field whose value is picked from the rows of a table. */
package com.brarorex.server.lang.scan.template;

import java.util.List;

import javax.annotation.Nullable;

public class TableOptionField extends Field {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final String displayValue;
    private final List<String> titles;
    private final List<Integer> widths;
    private final List<List<String>> rows;

    /** Each row holds the value first, then the columns shown (the first shown column is the display value). */
    public TableOptionField(String id, String label, @Nullable String value, boolean required,
                            @Nullable String displayValue, List<String> titles, List<Integer> widths,
                            List<List<String>> rows) {
        super(id, label, value, required);
        this.displayValue = displayValue;
        this.titles = List.copyOf(titles);
        this.widths = List.copyOf(widths);
        this.rows = rows.stream().map(List::copyOf).toList();
    }

    @Nullable
    public String getDisplayValue() {
        return displayValue;
    }

    public List<String> getTitles() {
        return titles;
    }

    /** Column widths in percent. */
    public List<Integer> getWidths() {
        return widths;
    }

    public List<List<String>> getRows() {
        return rows;
    }
}
