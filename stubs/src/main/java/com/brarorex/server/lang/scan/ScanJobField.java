/* Stands in for the host application server: a field of an integrated scan job and its value. */
package com.brarorex.server.lang.scan;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ScanJobField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    @Nullable
    private final String value;

    public ScanJobField(String id, @Nullable String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getValue() {
        return value;
    }
}
