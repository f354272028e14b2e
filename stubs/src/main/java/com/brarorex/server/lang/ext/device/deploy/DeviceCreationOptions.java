/* Stands in for the host application server: how devices of a type may be created by an administrator. */
package com.brarorex.server.lang.ext.device.deploy;

public final class DeviceCreationOptions {

    /** A builder that starts from "no creation options"; callers set what they need and build. */
    public static final DeviceCreationOptionsBuilder NONE_BUILDER = new DeviceCreationOptionsBuilder();

    private final boolean displayOnDeviceCreateScreen;
    private final boolean allowSingleDeviceCreation;

    private DeviceCreationOptions(boolean displayOnDeviceCreateScreen, boolean allowSingleDeviceCreation) {
        this.displayOnDeviceCreateScreen = displayOnDeviceCreateScreen;
        this.allowSingleDeviceCreation = allowSingleDeviceCreation;
    }

    @Override
    public String toString() {
        return "DeviceCreationOptions{displayOnDeviceCreateScreen=" + displayOnDeviceCreateScreen
                + ", allowSingleDeviceCreation=" + allowSingleDeviceCreation + '}';
    }

    public static final class DeviceCreationOptionsBuilder {
        private boolean displayOnDeviceCreateScreen;
        private boolean allowSingleDeviceCreation;

        public DeviceCreationOptionsBuilder setDisplayOnDeviceCreateScreen(boolean displayOnDeviceCreateScreen) {
            this.displayOnDeviceCreateScreen = displayOnDeviceCreateScreen;
            return this;
        }

        public DeviceCreationOptionsBuilder setAllowSingleDeviceCreation(boolean allowSingleDeviceCreation) {
            this.allowSingleDeviceCreation = allowSingleDeviceCreation;
            return this;
        }

        public DeviceCreationOptions build() {
            return new DeviceCreationOptions(displayOnDeviceCreateScreen, allowSingleDeviceCreation);
        }
    }

    // --- members added for vendor modules ---

    // --- ricoh ---
    /** A printer with a web service: shown on the create-device screen, created one at a time. */
    public static final DeviceCreationOptions WEB_SERVICE_MFP = new DeviceCreationOptions(true, true);

    // --- canon ---
    /** A printer running an embedded application: shown on the create-device screen, created one at a time. */
    public static final DeviceCreationOptions EMBEDDED_MFP = new DeviceCreationOptions(true, true);

    // --- sharp ---
    /** An embedded-application printer the host sets up through the printer's auto-setup (callers build it). */
    public static final DeviceCreationOptionsBuilder EMBEDDED_MFP_WITH_AUTO_SETUP = new DeviceCreationOptionsBuilder()
            .setDisplayOnDeviceCreateScreen(true).setAllowSingleDeviceCreation(true);

    // --- konica ---
    /** No creation options: not on the create-device screen, not created one at a time. */
    public static final DeviceCreationOptions DEFAULT = NONE_BUILDER.build();
}
