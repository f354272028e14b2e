/*
 * Hands a card number to device 1005 as if the host's network card reader had read it, then checks
 * that the printer was sent to a login screen carrying that number. Following that URL as the
 * panel would, the form holds the card number. Posting the form logs the user in and redirects
 * home, where the balance is shown.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.standin.konica.KonicaPrinters;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

class KonicaNetworkCardTest extends KonicaTestSupport {

    @Test
    void networkCardSwipeLogsTheUserIn() throws InterruptedException {
        setUp(1005);
        // the host's network card reader hands the swipe to the device object
        WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext()).getBean(ExtDeviceAPI.class)
                .findDevice(1005, KMExtDevice.class).orElseThrow().networkCardRead("99990001");
        List<String> screens = KonicaPrinters.at("127.0.0.1", 50003).getScreens();
        // The newest screen sent to the printer is the last one in the list.
        String login = screens.get(screens.size() - 1);
        assertTrue(login.contains("/1005/login?cardNo=99990001"), login);
        // the panel follows the URL it was sent to, and the login page posts itself
        HttpClient client = client();
        URI uri = URI.create(login);
        String form = get(client, uri.getRawPath() + "?" + uri.getRawQuery()).body();
        assertTrue(form.contains("value=\"99990001\""), form);
        // The login path is turned into the processLogin path, so .../1005/login becomes
        // .../1005/processLogin.
        String home = postForm(client, uri.getRawPath().replace("/login", "/processLogin"), "cardNo=99990001&logLogin=false")
                .headers().firstValue("Location").orElseThrow();
        assertTrue(home.contains("/home"), home);
        assertTrue(get(client, "/device-web/konica/ioption/1005/home").body().contains("id=\"balance\">$9.00<"));
    }
}
