/*
 * Spring bean qualified SharpOsaN2 that adds no behaviour to SharpOsaN2BaseDeviceResources.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.brarorex.device.web.Module;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SharpOsaN2
@Component
public class SharpOsaN2DeviceResources extends SharpOsaN2BaseDeviceResources {

	/**
	 * The qualifier on the module parameter makes Spring inject the SharpOsaN2 module, not another
	 * Module bean such as the ToshibaEConnectN2 one.
	 */
	@Autowired
	public SharpOsaN2DeviceResources(@SharpOsaN2 final Module module, final SharpOsaN2Manager sharpOsaN2Manager) {
		super(module, sharpOsaN2Manager);
	}
}
