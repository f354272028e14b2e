// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.accessories;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Accessory {

    protected int vendorId;
    protected int productId;
    protected String serialNumber;
    protected String description;

    public Accessory() {
    }

    public Accessory(final int vendorId, final int productId, final String serialNumber, final String description) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.description = description;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(final String value) {
        this.description = value;
    }

    @Override
    public String toString() {
        return "Accessory{" + "vendorId=" + vendorId
                + ", productId=" + productId
                + ", serialNumber=" + serialNumber
                + ", description=" + description + "}";
    }
}
