/*
 * Stands in for the host application server: its check that a request comes from one of the
 * browsers of Sharp OSA printers, by the words the browser's user agent carries.
 */
package com.brarorex.server.lang.ext.device.sharp;

import java.util.Arrays;

import javax.annotation.Nullable;

public final class BrowserConfigValidator {

    /** A printer browser and the words its user agent carries. */
    public enum BrowserConfig {
        OPEN_SYSTEMS("OSA"),
        NET_FRONT_NX("NetFront", "NX"),
        NET_FRONT_BE("NetFront", "BE");

        private final String[] words;

        BrowserConfig(String... words) {
            this.words = words;
        }
    }

    private BrowserConfigValidator() {
    }

    public static boolean isValidBrowserConfig(BrowserConfig config, @Nullable String userAgent) {
        return userAgent != null && Arrays.stream(config.words).allMatch(userAgent::contains);
    }
}
