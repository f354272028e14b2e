/*
 * Exposes a SharpOsa-qualified DeviceMessagesPackage bean with no members.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@SharpOsa
@Component
public class SharpOsaMessagesPackage implements DeviceMessagesPackage {}
