/*
 * Stands in for the host application server: a device that can be staged, i.e. created in the
 * host before the printer is set up (device config "ext-device.staged" = "Y"). A staged device
 * waits until it is deployed; its deployment state is reported to the host (notifyDeploymentStatus).
 */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.deploy.DeploymentStatusManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeployableExtDevice extends ExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(DeployableExtDevice.class);

    /** The device config key that marks a device as staged. */
    public static final String STAGED_KEY = "ext-device.staged";

    private final DeploymentStatusManager deploymentStatusManager = new DeploymentStatusManager();

    public DeploymentStatusManager getDeploymentStatusManager() {
        return deploymentStatusManager;
    }

    protected DeploymentStatusManager getDeviceDeploymentStatusManager() {
        return getDeploymentStatusManager();
    }

    public boolean isDeviceStaged() {
        return "Y".equalsIgnoreCase(getDeviceAPI().getDeviceConfig(getDeviceId(), STAGED_KEY));
    }

    public void setDeviceStaged(boolean staged) {
        HostData.DeviceData device = HostData.current().findDevice(getDeviceId());
        if (device != null) {
            device.config.put(STAGED_KEY, staged ? "Y" : "N");
        }
    }

    public boolean isDeploying() {
        return getDeviceDeploymentStatusManager().isDeploying();
    }

    /** Starts the deployment of a staged device: it leaves its staging wait and sets itself up. */
    public synchronized void deploy() {
        getDeviceDeploymentStatusManager().setError(null);
        getDeviceDeploymentStatusManager().setDeploying(true);
        setDeviceStaged(false);
        notifyDeploymentStatus();
        interruptSleep();
    }

    /** Whether the device is to wait for its deployment before setting itself up. */
    protected boolean shouldEnterStagingWait() {
        return isDeviceStaged() && !isStopRequested();
    }

    /** Whether a device waiting for its deployment is to go on waiting. */
    public boolean shouldRemainStaged() {
        return isDeviceStaged() && !isStopRequested();
    }

    /** Called by the device once it is set up: a deployment in progress has succeeded. */
    public synchronized void completeSuccessfulSetup() {
        getDeviceDeploymentStatusManager().setError(null);
        getDeviceDeploymentStatusManager().setDeploying(false);
        if (isDeviceStaged()) {
            setDeviceStaged(false);
        }
        notifyDeploymentStatus();
    }

    /** Reports the deployment state to the host. */
    protected void notifyDeploymentStatus() {
        String status = getDeploymentStatusManager().describe(isDeviceStaged());
        HostData.DeviceData device = HostData.current().findDevice(getDeviceId());
        if (device != null) {
            device.deploymentStatus = status;
        }
        logger.debug("Deployment of device {}: {}", getFullDeviceName(), status);
    }
}
