/*
 * Checks device 1001 as a whole: its device type in the registry, status reporting through a
 * printer, unlocking by card, switching the page language and account confirmation. Helpers such
 * as root(), hostData(), loggedIn(), postForm() and BASE come from CanonTestBase. Tests that
 * change shared settings put them back in a finally block: the printer.port-map system property,
 * the device's config and the chosen locale.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.host.DeviceLifecycle;
import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.standin.canon.CanonStandInPrinter;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Canon device 1001 itself: its type, its status, unlocking it, its language and the account a user charges. */
class CanonDeviceTest extends CanonTestBase {

    @Test
    void deviceTypeRegisteredAtStart() {
        // EXT_CANON must already be registered before any test registers it, with CanonExtDevice
        // as its class and EMBEDDED_VERSION among its config options.
        ExtDeviceTypeRegistry registry = root().getBean(ExtDeviceTypeRegistry.class);
        ExtDeviceType type = registry.getExtDeviceType("EXT_CANON");
        assertNotNull(type);
        assertEquals(CanonExtDevice.class, type.getExtDeviceClass());
        assertTrue(registry.getConfigOptions("EXT_CANON").contains(CanonConfigOption.EMBEDDED_VERSION));
    }

    @Test
    void statusCheckReachesThePrinter() throws Exception {
        HostData.DeviceData device = hostData().findDevice(1001);
        // The printer is started with 0, and the port it actually uses is read back from port().
        CanonStandInPrinter printer = CanonStandInPrinter.start(0);
        // Existing port-map entries are kept and DEVICE_PORT=<port> is appended after a comma;
        // when the map is absent or blank, only the new entry is written.
        String portMap = System.getProperty("printer.port-map");
        System.setProperty("printer.port-map", (portMap == null || portMap.isBlank() ? "" : portMap + ",")
                + CanonStandInPrinter.DEVICE_PORT + "=" + printer.port());
        try {
            DeviceLifecycle lifecycle = root().getBean(DeviceLifecycle.class);
            // The device is stopped and started after the property is set, so its new start runs
            // with the printer's port in the map.
            lifecycle.stopDevice(1001);
            lifecycle.startDevice(1001);
            // Status is polled every 100 ms for up to 20 seconds; if Ready is never reached, the
            // assertions below fail.
            long until = System.currentTimeMillis() + 20_000;
            while (!"Ready".equals(device.statusText) && System.currentTimeMillis() < until) {
                Thread.sleep(100);
            }
            assertEquals("Ready", device.statusText);
            assertEquals("OK", device.status);
        } finally {
            // Restores the property exactly: it is cleared when there was none, and otherwise set
            // back to the old value.
            if (portMap == null) {
                System.clearProperty("printer.port-map");
            } else {
                System.setProperty("printer.port-map", portMap);
            }
            printer.stop();
        }
    }

    @Test
    void unlock() {
        // Logs in by card and follows the unlock redirects to the final page.
        HttpClient client = loggedIn("cardnumber=88888888");
        String page = follow(client, get(client, BASE + "unlock")).body();
        assertTrue(page.contains("data-user-name=\"leo\""), page);
        HostData.DeviceData device = hostData().findDevice(1001);
        // Unlocking also marks the host's record of the device as in use and sets its status text.
        assertTrue(device.inUse);
        assertEquals("User leo is logged in", device.statusText);
    }

    @Test
    void languageSelection() {
        HttpClient client = client();
        get(client, BASE + "login");
        // The GET above opens the session. The back target is sent as an absolute, URL-encoded
        // address.
        String login = url(BASE + "login");
        String page = get(client, BASE + "language-selection?backTarget=" + URLEncoder.encode(login, StandardCharsets.UTF_8)).body();
        assertTrue(page.contains("name=\"locale\" value=\"de\""), page);
        try {
            String location = postForm(client, BASE + "set-locale", "locale=de&redirect="
                    + URLEncoder.encode(login, StandardCharsets.UTF_8)).headers().firstValue("Location").orElse("");
            // After set-locale the redirect Location must start with login, and the login page
            // then renders with lang de.
            assertTrue(location.startsWith("login"), location);
            assertTrue(get(client, BASE + "login").body().contains("<html lang=\"de\">"));
        } finally {
            // Switches back to English even when an assertion failed.
            postForm(client, BASE + "set-locale", "locale=en&redirect=login");
        }
    }

    @Test
    void accountDetailsAndConfirmation() {
        HostData.DeviceData device = hostData().findDevice(1001);
        // Turns on account confirmation for this device; the finally block removes the key again.
        device.config.put("system.account-confirmation.enabled", "Y");
        try {
            HttpClient client = loggedInAs("bob");
            // Account 100 is selected first. In the next form, _invoiced=on is the Spring marker
            // field for the invoiced checkbox.
            follow(client, postForm(client, BASE + "account-select", "return=unlock&account-id=100"));
            String confirm = follow(client, postForm(client, BASE + "account-details",
                    "return=unlock&comment=Launch&invoiced=false&_invoiced=on")).body();
            // With confirmation on, the details page leads to a confirm page that names the
            // account, instead of going straight to unlock.
            assertTrue(confirm.contains("id=\"account-confirm-form\"") && confirm.contains("<span id=\"account-name\">Marketing</span>"), confirm);
            String unlock = follow(client, postForm(client, BASE + "account-confirm", "return=unlock")).body();
            // After confirming, the unlock page carries the chosen account id and comment.
            assertTrue(unlock.contains("data-account-id=\"100\"") && unlock.contains("data-comment=\"Launch\""), unlock);
        } finally {
            device.config.remove("system.account-confirmation.enabled");
        }
    }
}
