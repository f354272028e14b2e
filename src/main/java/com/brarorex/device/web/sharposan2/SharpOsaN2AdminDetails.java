package com.brarorex.device.web.sharposan2;

import biz.papercut.pcng.util.ObjectUtils;

/**
 * Details for administering a Sharp device from within the respective device web application.
 *
 */
public class SharpOsaN2AdminDetails {

	/** The id of the device e.g. 93 */
	private final long deviceId;
	
	/** This is the reference passed from the device */
	private final String deviceHostName;
	  
	/**
	 * @param deviceId The id of the device e.g. 93
	 * @param deviceHostname This is the reference passed from the device
	 */
	SharpOsaN2AdminDetails(final long deviceId, final String deviceHostname) {
		// Neither value is checked, so a null or empty host name is stored and returned as given.
		this.deviceId = deviceId;
		this.deviceHostName = deviceHostname;
	}

	/**
	 * @return The id of the device e.g. 93
	 */
	long getDeviceId() {
		return deviceId;
	}

	/**
	 * @return This is the reference passed from the device
	 */
	String getDeviceHostName() {
		return deviceHostName;
	}
	
	/**
	 * Both fields are included so that log output identifies the device.
	 */
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("device-id", this.deviceId)
			.append("device-host-name", this.deviceHostName)
			.toString();
	}
}
