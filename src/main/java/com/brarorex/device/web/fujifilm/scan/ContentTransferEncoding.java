package com.brarorex.device.web.fujifilm.scan;

public enum ContentTransferEncoding {
    /**
     * Use Base64 method for encoding.
     */
    Base64,
    /**
     * Binary data for Raw data.
     */
    Binary;

    /**
     * Lowercased name, giving "base64" or "binary".
     */
    public String value() {
        return name().toLowerCase();
    }
}
