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
}
