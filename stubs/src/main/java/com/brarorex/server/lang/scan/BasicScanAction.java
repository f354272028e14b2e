/* Stands in for the host application server: an integrated scan action as listed for a user. */
package com.brarorex.server.lang.scan;

import java.io.Serializable;

public class BasicScanAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String label;
    private final String type;
    private final boolean enabled;

    public BasicScanAction(long id, String label, String type, boolean enabled) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.enabled = enabled;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /** A ScanActionType name, e.g. "email" or "fax_manual". */
    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + id + ", " + label + ", " + type + '}';
    }
}
