/*
 * Stands in for the host application server: the host services that run devices (DeviceLifecycle)
 * and their settings, as beans of the root context (imported by HostServicesConfig).
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.service.ApplicationLog;
import com.brarorex.server.lang.service.ServerConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostLifecycleConfig {

    @Bean
    public DeviceLifecycle deviceLifecycle(HostData hostData, ExtDeviceTypeRegistry registry, ExtDeviceAPI extDeviceAPI) {
        return new DeviceLifecycle(hostData, registry, extDeviceAPI);
    }

    /** The server settings; the device modules also look them up by this name. */
    @Bean
    public ServerConfig bootstrapConfig(HostData hostData) {
        return new ServerConfig(hostData);
    }

    @Bean
    public ApplicationLog applicationLogManager() {
        return new ApplicationLog();
    }

    // --- hp ---
    /**
     * The stand-in HP printers of the host data's HP devices, started before the devices are (class
     * looked up by name: it is built with the module hp only; closed with the context).
     */
    @Bean
    public AutoCloseable hpStandinPrinters(HostData hostData) throws ReflectiveOperationException {
        try {
            return (AutoCloseable) Class.forName("com.brarorex.server.standin.hp.HpStandinPrinters")
                    .getMethod("startAll", HostData.class).invoke(null, hostData);
        } catch (ClassNotFoundException moduleLeftOut) {
            return () -> { };
        }
    }

    // --- fujifilm ---
    /**
     * The stand-in Fujifilm printer of the host data's Fujifilm devices, started before the devices
     * are (class looked up by name: it is built with the module fujifilm only; closed with the context).
     */
    @Bean
    public AutoCloseable fujiFilmStandInPrinter(HostData hostData) throws ReflectiveOperationException {
        try {
            return (AutoCloseable) Class.forName("com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter")
                    .getMethod("startAll", HostData.class).invoke(null, hostData);
        } catch (ClassNotFoundException moduleLeftOut) {
            return () -> { };
        }
    }
}
