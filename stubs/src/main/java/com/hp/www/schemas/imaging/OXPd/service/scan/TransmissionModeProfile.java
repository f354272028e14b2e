// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TransmissionModeProfile {

    protected DestinationTypesByTransmissionModes destinationTypesByTransmissionModes;

    public TransmissionModeProfile() {
    }

    public TransmissionModeProfile(final DestinationTypesByTransmissionModes destinationTypesByTransmissionModes) {
        this.destinationTypesByTransmissionModes = destinationTypesByTransmissionModes;
    }

    public DestinationTypesByTransmissionModes getDestinationTypesByTransmissionModes() {
        return destinationTypesByTransmissionModes;
    }

    public void setDestinationTypesByTransmissionModes(final DestinationTypesByTransmissionModes value) {
        this.destinationTypesByTransmissionModes = value;
    }

    @Override
    public String toString() {
        return "TransmissionModeProfile{" + "destinationTypesByTransmissionModes=" + destinationTypesByTransmissionModes + "}";
    }
}
