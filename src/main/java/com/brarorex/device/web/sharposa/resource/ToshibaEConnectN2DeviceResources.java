/*
 * Registers the shared base resources as the Toshiba e-Connect N2 component with the
 * Toshiba-qualified module, so URIs under the Toshiba prefix are parsed by the same inherited
 * logic.
 */
package com.brarorex.device.web.sharposa.resource;

import com.brarorex.device.web.Module;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.ToshibaEConnectN2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@ToshibaEConnectN2
@Component
public class ToshibaEConnectN2DeviceResources extends SharpOsaBaseDeviceResources {

	@Autowired
	public ToshibaEConnectN2DeviceResources(@ToshibaEConnectN2 final Module module,
			final SharpOsaManager sharpOsaManager, final MessageSource messageSource) {
		super(module, sharpOsaManager, messageSource);
	}
}
