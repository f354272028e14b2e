/*
 * Enum of web service request message types, with a single constant.
 */
package com.brarorex.device.web.fujifilm.scan;

/**
 * Message type of the web service request in a job flow sheet. value() returns the constant name.
 */
public enum MessageType {
    RPCSynchronous;

    /**
     * The constant name serves as the wire value, so RPCSynchronous yields "RPCSynchronous".
     */
    public String value() {
        return name();
    }
}
