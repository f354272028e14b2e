package com.brarorex.device.web.konica.enums;

/**
 * Device Decode Force Mode
 *
 */
public enum DecodeForceMode {
    /**
     * These constants have no string mapping; parse them with valueOf by exact name.
     */
    DEFAULT,
    AU201,
    RAW_HEX,
    HID_PROX;

}
