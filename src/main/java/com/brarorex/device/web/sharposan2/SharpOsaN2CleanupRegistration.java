package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;

/**
 * Handles cleanup of the client when the device is removed from the system
 *
 */
public class SharpOsaN2CleanupRegistration extends DeviceRegistrationBase {

	private final SharpOsaN2ExtDevice extDevice;
	private final SharpOsaN2Manager sharpOsaN2Manager;

	public SharpOsaN2CleanupRegistration(
		final SharpOsaN2ExtDevice extDevice,
		final SharpOsaN2Manager sharpOsaN2Manager) {
		this.extDevice = extDevice;
		this.sharpOsaN2Manager = sharpOsaN2Manager;
	}

	@Override
	public void setup() {
		// Nothing to do
	}
	
	/**
	 * Runs when the device is removed. It purges by the id of the device this registration was
	 * built for.
	 */
	@Override
	public void cleanup() {
		sharpOsaN2Manager.purgeObsoleteDevice(extDevice.getDeviceId());
	}
}
