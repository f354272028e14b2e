/*
 * Stands in for the host application server: the deployment state of a staged device (created
 * in the host before it was set up): whether a deployment runs and the error it ended with.
 */
package com.brarorex.server.lang.ext.device.deploy;

import javax.annotation.Nullable;

public class DeploymentStatusManager {

    private volatile boolean deploying;
    @Nullable
    private volatile String error;

    public boolean isDeploying() {
        return deploying;
    }

    public void setDeploying(boolean deploying) {
        this.deploying = deploying;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    /** The state as the host shows it, given whether the device is still staged. */
    public String describe(boolean staged) {
        if (error != null) {
            return "Deployment failed: " + error;
        }
        if (deploying) {
            return "Deploying";
        }
        return staged ? "Staged" : "Deployed";
    }
}
