/*
 * Immutable value that pairs an application type with a major and minor version.
 * ApiUtils.getFunctionVersion reads all three to build the function version sent to the device,
 * narrowing each one to short there.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.MoreObjects;

public class Application {
    private final OpenApiMessageSpec.ApplicationType applicationType;
    /**
     * Versions are held as long and narrowed only when converted for the device.
     */
    private final long versionMajor;
    private final long versionMinor;

    public Application(final OpenApiMessageSpec.ApplicationType applicationType, final long versionMajor, final long versionMinor) {
        this.applicationType = applicationType;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    public OpenApiMessageSpec.ApplicationType getApplicationType() {
        return applicationType;
    }

    public long getVersionMajor() {
        return versionMajor;
    }

    public long getVersionMinor() {
        return versionMinor;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("applicationType", applicationType)
                .add("versionMajor", versionMajor)
                .add("versionMinor", versionMinor)
                .toString();
    }
}
