/*
 * Stands in for the host application server: the device class of a device type registered through
 * the device API. Such a device is driven by its own app through the device API; the host runs
 * nothing for it.
 */
package com.brarorex.server.lang.ext.device;

public class RemoteExtDevice {
}
