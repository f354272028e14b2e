/*
 * Enumerates transfer encodings whose value() is the lowercase constant name, e.g. "base64".
 */
package com.brarorex.device.web.fujixerox.scan;

public enum ContentTransferEncoding
{
    Base64,
    Binary;

    public String value() {
        return name().toLowerCase();
    }
}
