// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanJobEventCodesWithTimestamps {

    protected List<ScanJobEventCodeWithTimestamp> scanJobEventCodeWithTimestamp;

    public ScanJobEventCodesWithTimestamps() {
    }

    public ScanJobEventCodesWithTimestamps(final List<ScanJobEventCodeWithTimestamp> scanJobEventCodeWithTimestamp) {
        this.scanJobEventCodeWithTimestamp = scanJobEventCodeWithTimestamp;
    }

    public List<ScanJobEventCodeWithTimestamp> getScanJobEventCodeWithTimestamp() {
        if (scanJobEventCodeWithTimestamp == null) {
            scanJobEventCodeWithTimestamp = new ArrayList<>();
        }
        return scanJobEventCodeWithTimestamp;
    }

    @Override
    public String toString() {
        return "ScanJobEventCodesWithTimestamps{" + "scanJobEventCodeWithTimestamp=" + scanJobEventCodeWithTimestamp + "}";
    }
}
