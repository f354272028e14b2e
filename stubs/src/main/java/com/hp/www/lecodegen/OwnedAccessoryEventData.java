// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.lecodegen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "OwnedAccessoryEventData")
public class OwnedAccessoryEventData {

    protected String accessoryContextId;
    protected String eventCode;
    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected String serverContextId;

    public OwnedAccessoryEventData() {
    }

    public OwnedAccessoryEventData(final String accessoryContextId, final String eventCode, final int vendorId, final int productId, final String serialNumber, final String serverContextId) {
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

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(final String value) {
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
