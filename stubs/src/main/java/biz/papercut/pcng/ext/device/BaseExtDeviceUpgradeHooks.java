/*
 * Stands in for the host application server: what a device module does when the host moves a
 * device from an old device type to a new one. The host asks isUpgradeable, calls preStop before
 * it stops the device (an exception vetoes the upgrade) and postUpgradePreStart before it starts
 * the device on its new type. The base does nothing and lets every device upgrade.
 */
package biz.papercut.pcng.ext.device;

import com.brarorex.server.lang.ext.device.DeviceDefinition;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeException;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeRollbackException;

public abstract class BaseExtDeviceUpgradeHooks {

    public boolean isUpgradeable(DeviceDefinition deviceDefinition) {
        return true;
    }

    public void preStop(DeviceDefinition beforeUpgradeDeviceDefinition)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
    }

    public void postUpgradePreStart(DeviceDefinition postUpgradeDeviceDefinition) {
    }
}
