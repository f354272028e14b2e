/* Stands in for the host application server: the device types registered with the host, by type id. */
package com.brarorex.server.lang.ext.device;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtDeviceTypeRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceTypeRegistry.class);

    private final Map<String, ExtDeviceType> types = new ConcurrentHashMap<>();
    private final Map<String, List<ExtDeviceConfigOption>> configOptions = new ConcurrentHashMap<>();

    /** A type registered again under the same id replaces the earlier registration. */
    public void addExtDeviceType(ExtDeviceType type, Collection<? extends ExtDeviceConfigOption> options) {
        if (type.getType() == null || type.getType().isBlank()) {
            throw new IllegalArgumentException("Device type without a type id");
        }
        types.put(type.getType(), type);
        configOptions.put(type.getType(), List.copyOf(options));
        logger.info("Registered device type {} with {} config options, {}", type.getType(), options.size(),
                type.getDeviceCreationOptions());
    }

    @Nullable
    public ExtDeviceType getExtDeviceType(String type) {
        return types.get(type);
    }

    /** The config options registered with a type; empty for an unknown type. */
    public List<ExtDeviceConfigOption> getConfigOptions(String type) {
        return configOptions.getOrDefault(type, List.of());
    }
}
