// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class DestinationTypesByTransmissionModes {

    protected List<DestinationTypesByTransmissionMode> destinationTypesByTransmissionMode;

    public DestinationTypesByTransmissionModes() {
    }

    public DestinationTypesByTransmissionModes(final List<DestinationTypesByTransmissionMode> destinationTypesByTransmissionMode) {
        this.destinationTypesByTransmissionMode = destinationTypesByTransmissionMode;
    }

    public List<DestinationTypesByTransmissionMode> getDestinationTypesByTransmissionMode() {
        if (destinationTypesByTransmissionMode == null) {
            destinationTypesByTransmissionMode = new ArrayList<>();
        }
        return destinationTypesByTransmissionMode;
    }

    @Override
    public String toString() {
        return "DestinationTypesByTransmissionModes{" + "destinationTypesByTransmissionMode=" + destinationTypesByTransmissionMode + "}";
    }
}
