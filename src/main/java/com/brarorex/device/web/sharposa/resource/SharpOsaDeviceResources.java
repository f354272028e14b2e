/*
 * Registers the shared base resources as the Sharp OSA-qualified component, injecting the
 * @SharpOsa module; all behaviour is inherited from SharpOsaBaseDeviceResources.
 */
package com.brarorex.device.web.sharposa.resource;

import com.brarorex.device.web.Module;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@SharpOsa
@Component
public class SharpOsaDeviceResources extends SharpOsaBaseDeviceResources {

	@Autowired
	public SharpOsaDeviceResources(@SharpOsa final Module module, final SharpOsaManager sharpOsaManager,
			final MessageSource messageSource) {
		super(module, sharpOsaManager, messageSource);
	}
}
