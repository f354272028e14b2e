/*
 * Checks how session numbers and device user numbers are handed out on device 1005's panel. One
 * user logs in and out, and their stored session is reclaimed. A second user who logs in after
 * that must get the same session id but a different user id.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.device.web.konica.session.model.SessionId;
import com.brarorex.server.host.HostData;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

class KonicaDeviceUserTest extends KonicaTestSupport {

    private static final String BASE = "/device-web/konica/ioption/1005/";

    /** The user logs in on the panel, opens the device functions and logs out; returns the session the printer was told of. */
    private static UserSession logInAndOut(KMDeviceManager devices, String username) throws Exception {
        // Login, the device-functions choice and authenticate must run in this order; the panel
        // session is read before logout, while it is still current.
        HttpClient client = client();
        get(client, BASE + "start");
        postForm(client, BASE + "processLogin", "username=" + username + "&password=" + username + "-pw");
        postForm(client, BASE + "home/workflow", "workflow=DEVICE_FUNCTIONS");
        get(client, BASE + "authenticate");
        UserSession session = devices.getDeviceSession(1005).getCurrentPanelUserSession();
        postForm(client, BASE + "logout", "");
        return session;
    }

    @Test
    void aUserWhoseSessionNumberIsTakenGetsAFreeDeviceUserNumber() throws Exception {
        HostData.DeviceData device = setUp(1005);
        KMDeviceManager devices = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext())
                .getBean(KMDeviceManagerImpl.BEAN_NAME, KMDeviceManager.class);
        UserSession kim = logInAndOut(devices, "kim");
        // kim's stored session is reclaimed (as the device's clean-up and registration do); her device user number stays
        devices.getSessionStore(1005, device.name).reclaimSessions(List.of(new SessionId(kim.getId())));
        UserSession bob = logInAndOut(devices, "bob");
        // The same id shows that the freed session number was reused; the different user id shows
        // that the user number does not follow the session.
        assertEquals(kim.getId(), bob.getId());
        assertNotEquals(kim.getUserId(), bob.getUserId());
    }
}
