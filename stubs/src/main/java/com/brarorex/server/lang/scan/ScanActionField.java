/* Stands in for the host application server: a field of a scan action as a device shows it. */
package com.brarorex.server.lang.scan;

import javax.annotation.Nullable;

public class ScanActionField extends ScanJobField {

    private static final long serialVersionUID = 1L;

    private final boolean editable;
    private final String label;

    public ScanActionField(String id, boolean editable, String label, @Nullable String value) {
        super(id, value);
        this.editable = editable;
        this.label = label;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getLabel() {
        return label;
    }
}
