/*
 * Two constants whose value() returns the declared name, so MTOM yields "MTOM".
 */
package com.brarorex.device.web.fujifilm.scan;

public enum Regulation {
    MTOM, SOAPMessagesWithAttachments;

    public String value() {
        return name();
    }
}
