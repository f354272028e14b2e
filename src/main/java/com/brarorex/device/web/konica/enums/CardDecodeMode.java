/*
 * Six decoding mode names; the constants carry no data or behaviour.
 */
package com.brarorex.device.web.konica.enums;

/**
 * Card Decoding modes
 *
 */
public enum CardDecodeMode {
    KM,
    RAW_HEX,
    HID_PROX,
    GENERIC,
    KEYBOARD_EMULATION,
    FELICA_IDM
}
