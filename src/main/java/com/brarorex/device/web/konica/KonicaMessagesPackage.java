/*
 * Empty component bean carrying the Konica qualifier; KMDeviceManagerImpl passes its class as the
 * key for message lookups.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@Konica
@Component
public class KonicaMessagesPackage implements DeviceMessagesPackage {
}
