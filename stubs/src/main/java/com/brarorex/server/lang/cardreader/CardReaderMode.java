/* Stands in for the host application server: how a card reader hands over a card number. */
package com.brarorex.server.lang.cardreader;

public enum CardReaderMode {
    /** The reader delivers the card's data as read. */
    RAW,
    /** The reader types the number like a keyboard. */
    KEYBOARD_EMULATION
}
