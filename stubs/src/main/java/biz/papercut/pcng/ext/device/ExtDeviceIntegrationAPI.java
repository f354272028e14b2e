/* Stands in for the host application server: what the host knows of the users at its devices. */
package biz.papercut.pcng.ext.device;

import com.brarorex.server.host.HostData;

import javax.annotation.Nullable;

public class ExtDeviceIntegrationAPI {

    private final HostData data;

    public ExtDeviceIntegrationAPI(HostData data) {
        this.data = data;
    }

    /** The user who logged in at the device last; null when nobody has or the device is unknown. */
    @Nullable
    public String getLoggedInUsername(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        return device == null ? null : device.loggedInUser;
    }
}
