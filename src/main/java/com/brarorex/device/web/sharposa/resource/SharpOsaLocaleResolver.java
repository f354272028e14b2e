/*
 * Resolves the locale for a device request: the Sharp OSA-qualified resources parse the device id
 * from the URI, and the manager supplies that device's locale. When Device.isValidDeviceId rejects
 * the id, for example -1 from an unparseable URI, it returns null instead.
 */
package com.brarorex.device.web.sharposa.resource;

import com.brarorex.device.web.resource.DeviceLocaleResolver;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.server.lang.ext.device.Device;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class get the {@link Locale} set in {@link SharpOsaManager}
 */
@SharpOsa
@Component
public class SharpOsaLocaleResolver implements DeviceLocaleResolver {
	private final SharpOsaManager manager;
	private final DeviceResources resources;

	@Autowired
	public SharpOsaLocaleResolver(SharpOsaManager manager, @SharpOsa DeviceResources resources) {
		this.manager = manager;
		this.resources = resources;
	}

	public Locale resolveLocale(HttpServletRequest request) {
		long deviceId = resources.extractDeviceId(request);
		return Device.isValidDeviceId(Long.valueOf(deviceId)) ? manager.getLocale(deviceId) : null;
	}
}
