/* Stands in for the host application server: one page of fields of an integrated scan action. */
package com.brarorex.server.lang.scan.template;

import java.io.Serializable;
import java.util.List;

public final class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final List<Field> fields;

    public Page(String title, List<Field> fields) {
        this.title = title;
        this.fields = List.copyOf(fields);
    }

    public String getTitle() {
        return title;
    }

    public List<Field> getFields() {
        return fields;
    }
}
