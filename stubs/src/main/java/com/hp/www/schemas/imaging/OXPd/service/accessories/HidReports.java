// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class HidReports {

    protected List<HidReport> hidReport;

    public HidReports() {
    }

    public HidReports(final List<HidReport> hidReport) {
        this.hidReport = hidReport;
    }

    public List<HidReport> getHidReport() {
        if (hidReport == null) {
            hidReport = new ArrayList<>();
        }
        return hidReport;
    }

    @Override
    public String toString() {
        return "HidReports{" + "hidReport=" + hidReport + "}";
    }
}
