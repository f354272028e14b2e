/*
 * Stands in for the host application server: the deployment state of a device the host sets up
 * through the printer's auto-setup: the task last started, or why none could be started.
 */
package com.brarorex.server.lang.ext.device.deploy;

import javax.annotation.Nullable;

public class AutoSetupDeploymentStatusManager extends DeploymentStatusManager {

    @Nullable
    private volatile String latestAutoSetupTaskId;
    @Nullable
    private volatile String autoSetupCreationError;

    public void setLatestAutoSetupTaskId(@Nullable String latestAutoSetupTaskId) {
        this.latestAutoSetupTaskId = latestAutoSetupTaskId;
    }

    public void setAutoSetupCreationError(@Nullable String autoSetupCreationError) {
        this.autoSetupCreationError = autoSetupCreationError;
    }

    @Override
    public String describe(boolean staged) {
        if (autoSetupCreationError != null) {
            return "Auto-setup could not be started: " + autoSetupCreationError;
        }
        String state = super.describe(staged);
        return latestAutoSetupTaskId == null ? state : state + " (auto-setup task " + latestAutoSetupTaskId + ")";
    }
}
