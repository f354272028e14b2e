/* Stands in for the host application server: the settings of a held print job a user may change. */
package com.brarorex.server.lang.ext.device.release;

public enum PrintSettingType {
    COPIES,
    GRAYSCALE,
    DUPLEX,
    ACCOUNT_INFO
}
