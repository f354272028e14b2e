package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

/**
 * Carries the SharpOsaN2 qualifier, the same one SharpOsaN2Module.qualifier() returns.
 */
@SharpOsaN2
@Component
public class SharpOsaN2MessagesPackage implements DeviceMessagesPackage {}
