/* Stands in for the host application server: one recipient of a fax scan job. */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;

public final class FaxRecipient implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;

    public FaxRecipient(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
