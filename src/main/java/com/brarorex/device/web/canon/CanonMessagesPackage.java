/*
 * Marker bean that registers Canon as a DeviceMessagesPackage with no members of its own.
 */
package com.brarorex.device.web.canon;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@Canon
@Component
public class CanonMessagesPackage implements DeviceMessagesPackage {
}
