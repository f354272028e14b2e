/*
 * Stands in for the host application server: the upgrade paths between device types, each with
 * the hooks class (a bean of the module) the host runs while it moves a device along the path.
 */
package com.brarorex.server.lang.ext.device;

import biz.papercut.pcng.ext.device.BaseExtDeviceUpgradeHooks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtDeviceTypeUpgradeRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceTypeUpgradeRegistry.class);

    /** An upgrade path: the new type and the hooks class. */
    public record UpgradePath(String toType, Class<? extends BaseExtDeviceUpgradeHooks> hooks) {
    }

    private final Map<String, UpgradePath> paths = new ConcurrentHashMap<>();

    /** Devices of fromType may be moved to toType; one path per old type (a later one replaces it). */
    public void registerExtDeviceTypeUpgradePath(String fromType, String toType,
                                                 Class<? extends BaseExtDeviceUpgradeHooks> hooks) {
        paths.put(fromType, new UpgradePath(toType, hooks));
        logger.info("Device type upgrade path {} -> {} ({})", fromType, toType, hooks.getSimpleName());
    }

    /** The path registered for devices of fromType; null when there is none. */
    public UpgradePath getUpgradePath(String fromType) {
        return paths.get(fromType);
    }
}
