package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;
import com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Device 1004 installs onto its stand-in printer: custom service, plugin, authentication mode. */
class FujiFilmInstallTest extends FujiFilmTestBase {

    @Test
    void installed() throws InterruptedException {
        port();
        FujiFilmStandInPrinter printer = FujiFilmStandInPrinter.start("127.0.0.3");
        // The three awaits run in order, and each gets its own minute.
        await("custom service on the printer", () -> printer.customServiceNames().contains("AIP_52050"));
        await("plugin running", () -> printer.pluginStates().containsValue("RUNNING"));
        await("custom authentication", () -> "Custom".equals(printer.authenticationMode()));
    }

    /** The registration reports the printer's scanner (color, auto color, PDF) and release account selection. */
    @Test
    void capabilities() throws InterruptedException {
        port();
        HostData.DeviceData device = hostData().findDevice(1004);
        // The map is read only once it is non-empty. A missing key then yields null, which fails
        // the equality checks and throws on containsAll or contains.
        await("capabilities reported", () -> !device.capabilities.isEmpty());
        Map<String, List<String>> capabilities = device.capabilities;
        assertEquals(List.of("TRUE"), capabilities.get(IntegratedScanSupportedEnum.getMappingKey()));
        assertEquals(List.of("TRUE"), capabilities.get(SupportsPrintReleaseAccountSelection.getMappingKey()));
        assertTrue(capabilities.get(ColorModeEnum.getMappingKey()).containsAll(List.of("COLOR", "AUTO")), capabilities.toString());
        assertTrue(capabilities.get(FileTypeEnum.getMappingKey()).contains("PDF"), capabilities.toString());
    }

    /** The module's three device types are registered at start, each with its device class. */
    @Test
    void deviceTypes() {
        ExtDeviceTypeRegistry registry = bean(ExtDeviceTypeRegistry.class);
        // Types are looked up by their registered names. The registry is filled at start, so no
        // waiting is needed.
        assertEquals(FujiFilmExtDevice.class, registry.getExtDeviceType("EXT_FUJIFILM_V7").getExtDeviceClass());
        assertEquals(FujiFilmSFPExtDevice.class, registry.getExtDeviceType("EXT_FUJIFILM_SFP").getExtDeviceClass());
        assertFalse(registry.getExtDeviceType("EXT_FUJIFILM_SFP").supportsIntegratedScanning());
        assertEquals(KatunExtDevice.class, registry.getExtDeviceType("EXT_KATUN").getExtDeviceClass());
        assertEquals("katun", registry.getExtDeviceType("EXT_KATUN").getConfigNamespace());
    }
}
