/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResGetCounterTicketCounterTicket {
    @XmlElement(name = "Remain")
    protected ResGetCounterTicketRemain remain;
    @XmlElement(name = "Rental")
    protected ResGetCounterTicketRental rental;

    public void setRemain(ResGetCounterTicketRemain value) {
        this.remain = value;
    }

    public ResGetCounterTicketRental getRental() {
        return rental;
    }

    public void setRental(ResGetCounterTicketRental value) {
        this.rental = value;
    }
}
