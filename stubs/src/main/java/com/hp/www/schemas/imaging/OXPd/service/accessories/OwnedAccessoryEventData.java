// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OwnedAccessoryEventData {

    protected String accessoryContextId;
    protected OwnedAccessoryEventCode eventCode;
    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected String serverContextId;

    public OwnedAccessoryEventData() {
    }

    public OwnedAccessoryEventData(final String accessoryContextId, final OwnedAccessoryEventCode eventCode, final int vendorId, final int productId, final String serialNumber, final String serverContextId) {
        this.accessoryContextId = accessoryContextId;
        this.eventCode = eventCode;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.serverContextId = serverContextId;
    }

    public String getAccessoryContextId() {
        return accessoryContextId;
    }

    public void setAccessoryContextId(final String value) {
        this.accessoryContextId = value;
    }

    public OwnedAccessoryEventCode getEventCode() {
        return eventCode;
    }

    public void setEventCode(final OwnedAccessoryEventCode value) {
        this.eventCode = value;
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

    @Override
    public String toString() {
        return "OwnedAccessoryEventData{" + "accessoryContextId=" + accessoryContextId
                + ", eventCode=" + eventCode
                + ", vendorId=" + vendorId
                + ", productId=" + productId
                + ", serialNumber=" + serialNumber
                + ", serverContextId=" + serverContextId + "}";
    }
}
