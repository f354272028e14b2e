package com.brarorex.device.web.fujifilm;

import com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter;
import org.junit.jupiter.api.Test;

/** Device 1004 installs onto its stand-in printer: custom service, plugin, authentication mode. */
class FujiFilmInstallTest extends FujiFilmTestBase {

    @Test
    void installed() throws InterruptedException {
        port();
        FujiFilmStandInPrinter printer = FujiFilmStandInPrinter.start("127.0.0.3");
        await("custom service on the printer", () -> printer.customServiceNames().contains("AIP_52050"));
        await("plugin running", () -> printer.pluginStates().containsValue("RUNNING"));
        await("custom authentication", () -> "Custom".equals(printer.authenticationMode()));
    }
}
