/*
 * Identifies a USB accessory such as a card reader by its vendor and product ids, built from the
 * OXPd accessory type. Equality and hashing come from the record components.
 */
package com.brarorex.device.web.hp.accessories;

import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;

/**
 * A USB accessory (card reader) known by its vendor and product id; two values with the same ids
 * are equal.
 */
public record HpAccessory(int vendorId, int productId) {

    public static HpAccessory from(final Accessory accessory) {
        // Copies only the two ids, so accessories that differ in other details but share both ids
        // map to equal values.
        return new HpAccessory(accessory.getVendorId(), accessory.getProductId());
    }

    /**
     * Bean-style getters that return the same values as the record accessors vendorId() and
     * productId().
     */
    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        // Ids print in upper-case hex, so vendor 1234 appears as vid=0x4D2.
        return String.format("HpAccessory{vid=0x%X, pid=0x%X}", vendorId, productId);
    }
}
