/*
 * Upgrades device 1022 from type EXT_RICOH_SMARTSDK to EXT_RICOH_V2, with the printer reached
 * through printer.port-map. The tests run in a fixed order on the same device. The first makes the
 * upgrade fail with a wrong admin password and checks that type and settings were rolled back. The
 * second, with the password restored, checks the new type and the moved, dropped and added
 * settings. JUnit builds a new instance for each test, so the constructor starts a printer and
 * sets the map each time, and restorePortMap puts the earlier value back after each test.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeRollbackException;
import com.brarorex.server.standin.ricoh.RicohStandInPrinter;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host upgrades the v1 device 1022 to the v2 type; the hooks check it on the stand-in printer first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RicohV1UpgradeTest extends StartedProgram {

    private final WebApplicationContext root = (WebApplicationContext) servletContext()
            .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    private final HostData.DeviceData device = root.getBean(HostData.class).findDevice(1022);

    /**
     * Field initializers run before the constructor body, so this holds the map as it was before
     * the constructor changes it.
     */
    private final String portMap = System.getProperty("printer.port-map", "");

    RicohV1UpgradeTest() {
        // Port 0 lets the new printer take a free port, and 443 is mapped to it.
        System.setProperty("printer.port-map", "443=" + RicohStandInPrinter.start(0, "admin", "admin-pw").getPort());
        // Left disabled, the upgraded device does not set itself up on the shared printer (RicohInstallTest does that).
        device.enabled = false;
    }

    @AfterEach
    void restorePortMap() {
        System.setProperty("printer.port-map", portMap);
    }

    @Test
    @Order(1)
    void rejectedPasswordRollsBack() {
        // A wrong password makes the upgrade fail; it is restored in the finally block so the
        // second test upgrades with the right one.
        device.config.put("ext-device.admin.password", "wrong");
        try {
            ExtDeviceUpgradeRollbackException e = assertThrows(ExtDeviceUpgradeRollbackException.class,
                    () -> root.getBean(DeviceLifecycle.class).upgradeDevice(1022, "EXT_RICOH_V2"));
            assertTrue(e.getMessage().contains("rejected the administrator"), e.getMessage());
            // After the rollback, the old type and the old primary-color key are still in place.
            assertEquals("EXT_RICOH_SMARTSDK", device.type);
            assertEquals("#004080", device.config.get("ext-device.ricoh.primary-color"));
        } finally {
            device.config.put("ext-device.admin.password", "admin-pw");
        }
    }

    @Test
    @Order(2)
    void upgradeMovesTypeAndSettings() throws Exception {
        // upgradeDevice returns true when the upgrade went through.
        assertTrue(root.getBean(DeviceLifecycle.class).upgradeDevice(1022, "EXT_RICOH_V2"));
        assertEquals("EXT_RICOH_V2", device.type);
        assertEquals("Welcome to the annex", device.config.get("ext-device.ricoh.welcome-text"));
        // The primary-color value moves to header.color, and the old key is removed.
        assertEquals("#004080", device.config.get("ext-device.ricoh.header.color"));
        assertFalse(device.config.containsKey("ext-device.ricoh.primary-color"));
        // The concurrent-limit key is dropped, the theme GLOBAL is added, and device-upgrading is
        // set to Y.
        assertFalse(device.config.containsKey("ext-device.ricoh.scan.upload.concurrent-limit"));
        assertEquals("GLOBAL", device.config.get("ext-device.ui.theme"));
        assertEquals("Y", device.config.get("system.device-upgrading"));
    }
}
