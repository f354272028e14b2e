/* Stands in for the host application server: a field the user fills in for an integrated scan action. */
package com.brarorex.server.lang.scan.template;

import java.io.Serializable;

import javax.annotation.Nullable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String label;
    @Nullable
    private final String value;
    private final boolean required;

    public Field(String id, String label, @Nullable String value, boolean required) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /** The default value (in a job: the value entered). */
    @Nullable
    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
