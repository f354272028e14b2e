// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OwnedAccessoryRecord {

    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected String serverContextId;
    protected WebResourceWithTimeout callback;

    public OwnedAccessoryRecord() {
    }

    public OwnedAccessoryRecord(final int vendorId, final int productId, final String serialNumber, final String serverContextId, final WebResourceWithTimeout callback) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.serverContextId = serverContextId;
        this.callback = callback;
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

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    public WebResourceWithTimeout getCallback() {
        return callback;
    }

    public void setCallback(final WebResourceWithTimeout value) {
        this.callback = value;
    }

    @Override
    public String toString() {
        return "OwnedAccessoryRecord{" + "vendorId=" + vendorId
                + ", productId=" + productId
                + ", serialNumber=" + serialNumber
                + ", serverContextId=" + serverContextId
                + ", callback=" + callback + "}";
    }
}
