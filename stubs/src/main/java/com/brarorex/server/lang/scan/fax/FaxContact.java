/* Stands in for the host application server: an entry of a user's fax phonebook. */
package com.brarorex.server.lang.scan.fax;

import java.io.Serializable;

public final class FaxContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String faxNumber;
    private final String company;

    public FaxContact(String name, String faxNumber, String company) {
        this.name = name;
        this.faxNumber = faxNumber;
        this.company = company;
    }

    public String getName() {
        return name;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getCompany() {
        return company;
    }
}
