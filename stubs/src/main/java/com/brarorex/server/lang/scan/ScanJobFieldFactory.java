/* Stands in for the host application server: turns the field values of a scan job into job fields. */
package com.brarorex.server.lang.scan;

import com.brarorex.server.lang.scan.template.Field;

import java.util.List;
import java.util.Map;

public final class ScanJobFieldFactory {

    private ScanJobFieldFactory() {
    }

    public static List<Field> getFromMap(Map<String, String> values) {
        return values.entrySet().stream()
                .map(e -> new Field(e.getKey(), e.getKey(), e.getValue(), false))
                .toList();
    }
}
