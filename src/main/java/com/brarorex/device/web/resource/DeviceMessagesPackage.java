package com.brarorex.device.web.resource;

/**
 * Interface that marks a package as containing the I18N message bundles for a module.
 */
public interface DeviceMessagesPackage {
}
