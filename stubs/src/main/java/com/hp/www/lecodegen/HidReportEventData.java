// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.lecodegen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "HidReportEventData")
public class HidReportEventData {

    protected String accessoryContextId;
    protected long ordinal;
    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected List<LeHidReport> report;
    protected String serverContextId;

    public HidReportEventData() {
    }

    public HidReportEventData(final String accessoryContextId, final long ordinal, final int vendorId, final int productId, final String serialNumber, final List<LeHidReport> report, final String serverContextId) {
        this.accessoryContextId = accessoryContextId;
        this.ordinal = ordinal;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.report = report;
        this.serverContextId = serverContextId;
    }

    public String getAccessoryContextId() {
        return accessoryContextId;
    }

    public void setAccessoryContextId(final String value) {
        this.accessoryContextId = value;
    }

    public long getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(final long value) {
        this.ordinal = value;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(final int value) {
        this.vendorId = value;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(final int value) {
        this.productId = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final String value) {
        this.serialNumber = value;
    }

    public List<LeHidReport> getReport() {
        if (report == null) {
            report = new ArrayList<>();
        }
        return report;
    }

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    @Override
    public String toString() {
        return "HidReportEventData{" + "accessoryContextId=" + accessoryContextId
                + ", ordinal=" + ordinal
                + ", vendorId=" + vendorId
                + ", productId=" + productId
                + ", serialNumber=" + serialNumber
                + ", report=" + report
                + ", serverContextId=" + serverContextId + "}";
    }
}
