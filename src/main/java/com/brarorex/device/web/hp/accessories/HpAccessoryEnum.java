/*
 * Catalogues accessory devices as fixed vendor and product ID pairs, offers a test for whether a
 * given pair matches a constant, and converts the whole catalogue into a set of HpAccessory
 * objects.
 */
package com.brarorex.device.web.hp.accessories;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum HpAccessoryEnum {

    HP_X3D03A(0x3F0, 0x45),
    RFID_805H3AKU(0xC27, 0x3B24),
    RFID_80581AKU(0xC27, 0x3BFA),
    TWN3(0x9D8, 0x310),
    TWN4(0x9D8, 0x410),
    SECURA_KEY(0x3EB, 0x2015),
    BIOBUDDY_READER(0x2F9F, 0x210),
    BIOBUDDY_CONVERTER(0x2F9F, 0x110),
    SCR708_SPIDER(0x1DA6, 0x110),
    KOFAX_MULTI_READER(0x13AD, 0x9CA5),
    KOFAX_KEYBOARD_EMULATOR(0x13AD, 0x9CAA);

    private int vendorId;
    private int productId;

    HpAccessoryEnum(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Overloads rather than overrides Object.equals, and is true only when both IDs match.
     */
    public boolean equals(int vendorId, int productId) {
        return this.vendorId == vendorId && this.productId == productId;
    }


    /**
     * Builds a new set on each call, with one HpAccessory per constant.
     */
    public static Set<HpAccessory> getHpAccessories() {
        Set<HpAccessory> hpAccessories = new HashSet<>();
        Arrays.asList(HpAccessoryEnum.values()).forEach(hpAccessoryEnum ->
            hpAccessories.add(new HpAccessory(hpAccessoryEnum.getVendorId(), hpAccessoryEnum.getProductId()))
        );
        return hpAccessories;
    }
}
