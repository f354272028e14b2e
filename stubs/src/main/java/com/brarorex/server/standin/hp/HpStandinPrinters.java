/*
 * Stands in for HP printers (OXPd): one stand-in printer for each HP device of the host data whose
 * printer is this machine (a loopback address), started before the host starts its devices. Not
 * the maker's code.
 */
package com.brarorex.server.standin.hp;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The printers of the HP devices (types EXT_HP-OXPD, EXT_HP-OXPD-PO and the professional line's
 * EXT_HP-OXPD-PRO-STR) at their loopback address. A printer listens on the port its device's config
 * names ("ext-device.hp-oxpd.port-num"); when that is "0"
 * it takes a free port below 32768 and the device's config is set to it, as an administrator would
 * enter it.
 * The multifunction type gets a printer with a scanner; the administrator password is the
 * device's ("ext-device.admin.password"). A professional-line printer also serves its discovery
 * tree over HTTPS on port 443 of its address (its device reads it there and nowhere else), so its
 * address is one no other printer uses on 443 (127.0.0.4 in the host data).
 */
public final class HpStandinPrinters implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(HpStandinPrinters.class);
    private static final String PORT_KEY = "ext-device.hp-oxpd." + CommonConfigOption.PORT_NUM.getKey();

    private final Map<Long, HpStandinPrinter> printers = new LinkedHashMap<>();

    /** Starts the printers of the host data's HP devices. */
    public static HpStandinPrinters startAll(final HostData data) {
        final HpStandinPrinters result = new HpStandinPrinters();
        for (HostData.DeviceData device : data.devices) {
            final boolean multifunction = "EXT_HP-OXPD".equals(device.type);
            final boolean pro = "EXT_HP-OXPD-PRO-STR".equals(device.type);
            final String host = data.deviceConfig(device, "system.hostname");
            if (!multifunction && !pro && !"EXT_HP-OXPD-PO".equals(device.type) || !host.startsWith("127.")) {
                continue;
            }
            final String port = data.deviceConfig(device, PORT_KEY);
            if (port.isBlank()) {
                continue;
            }
            final String password = data.deviceConfig(device, "ext-device.admin.password");
            final HpStandinPrinter printer;
            try {
                printer = start(host, Integer.parseInt(port.trim()), multifunction, password.isEmpty() ? null : password, pro);
            } catch (java.io.UncheckedIOException e) {
                logger.error("No stand-in HP printer for device {} ({}) at {}: {}", device.id, device.name, host,
                        e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                continue;
            }
            device.config.put(PORT_KEY, String.valueOf(printer.getPort()));
            result.printers.put(device.id, printer);
            logger.info("Stand-in HP printer of device {} ({}) on {}:{}{}", device.id, device.name, host, printer.getPort(),
                    pro ? " and HTTPS " + host + ":" + HpStandinPrinter.PRO_HTTPS_PORT : "");
        }
        return result;
    }

    /**
     * Starts a printer at the port; for port 0 at a free port below 32768 (the device keeps its port
     * in a short).
     */
    private static HpStandinPrinter start(final String host, final int port, final boolean scanner, final String password,
            final boolean pro) {
        if (port != 0) {
            return HpStandinPrinter.start(host, port, scanner, password, pro);
        }
        final java.util.Random random = new java.util.Random();
        java.io.UncheckedIOException failure = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                return HpStandinPrinter.start(host, 20000 + random.nextInt(12768), scanner, password, pro);
            } catch (java.io.UncheckedIOException portTaken) {
                failure = portTaken;
            }
        }
        throw failure;
    }

    /** The printer of the device, or null. */
    public HpStandinPrinter of(final long deviceId) {
        return printers.get(deviceId);
    }

    @Override
    public void close() {
        printers.values().forEach(HpStandinPrinter::stop);
        printers.clear();
    }
}
