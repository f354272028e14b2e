// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DestinationTypesByTransmissionMode {

    protected TransmissionMode transmissionMode;

    public DestinationTypesByTransmissionMode() {
    }

    public DestinationTypesByTransmissionMode(final TransmissionMode transmissionMode) {
        this.transmissionMode = transmissionMode;
    }

    public TransmissionMode getTransmissionMode() {
        return transmissionMode;
    }

    public void setTransmissionMode(final TransmissionMode value) {
        this.transmissionMode = value;
    }

    @Override
    public String toString() {
        return "DestinationTypesByTransmissionMode{" + "transmissionMode=" + transmissionMode + "}";
    }
}
