// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class HidReportEventData {

    protected String accessoryContextId;
    protected long ordinal;
    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected HidReports reports;
    protected String serverContextId;

    public HidReportEventData() {
    }

    public HidReportEventData(final String accessoryContextId, final long ordinal, final int vendorId, final int productId, final String serialNumber, final HidReports reports, final String serverContextId) {
        this.accessoryContextId = accessoryContextId;
        this.ordinal = ordinal;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.reports = reports;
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

    public HidReports getReports() {
        return reports;
    }

    public void setReports(final HidReports value) {
        this.reports = value;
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
                + ", reports=" + reports
                + ", serverContextId=" + serverContextId + "}";
    }
}
