/*
 * Stands in for the host application server: the host's driving of its devices. Once the root
 * context is refreshed, each enabled device of the host data whose type is registered (in the
 * ExtDeviceTypeRegistry) with a device class gets its device object: the type's device class as a
 * bean of the root context (autowired). The host gives it its id, name and device API, runs its
 * configuration check and then its run (ExtDevice.execute) on a thread of its own: registration
 * onto the printer, the periodic task and the status check at the periods the device asks for
 * (ExtDeviceCommon). Stopping a device sets its stop flag and waits for its run to end; removing a
 * device (removeDevice, which a test or try calls) also has it unregister from the printer and
 * takes it out of the host data. What the devices report is recorded in the host data
 * (DeviceData status, statusText, warning, ...).
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.ext.device.DeviceDefinition;
import com.brarorex.server.lang.ext.device.ExtDevice;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeException;
import com.brarorex.server.lang.ext.device.ExtDeviceUpgradeRollbackException;
import com.brarorex.server.lang.service.DeviceUtilities;

import biz.papercut.pcng.ext.device.BaseExtDeviceUpgradeHooks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class DeviceLifecycle implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware,
        DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(DeviceLifecycle.class);

    /** How long stopping a device waits for its run to end. */
    private static final long STOP_WAIT_MILLIS = 600_000;

    private final HostData data;
    private final ExtDeviceTypeRegistry registry;
    private final ExtDeviceAPI deviceAPI;
    private final Map<Long, Thread> runs = new ConcurrentHashMap<>();
    private ApplicationContext context;

    public DeviceLifecycle(HostData data, ExtDeviceTypeRegistry registry, ExtDeviceAPI deviceAPI) {
        this.data = data;
        this.registry = registry;
        this.deviceAPI = deviceAPI;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    /** Starts the devices once the root context is refreshed (the servlets' contexts refresh later: ignored). */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() != context) {
            return;
        }
        for (HostData.DeviceData device : new ArrayList<>(data.devices)) {
            try {
                startDevice(device.id);
            } catch (RuntimeException e) {
                logger.error("Device {} not started: {}", device.id, e.getMessage(), e);
            }
        }
    }

    /** Starts the device unless it runs already, is disabled or has no device class the host can run. */
    public synchronized void startDevice(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId);
        }
        if (device.extDevice != null || !device.enabled) {
            return;
        }
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        if (type == null || type.getExtDeviceClass() == null || !ExtDevice.class.isAssignableFrom(type.getExtDeviceClass())) {
            logger.info("Device {} ({}): type {} has no device class the host runs", deviceId, device.name, device.type);
            return;
        }
        ExtDevice extDevice = createDevice(type.getExtDeviceClass());
        extDevice.initDevice(deviceId, device.name);
        if (extDevice.getDeviceAPI() == null) {
            extDevice.setDeviceAPI(deviceAPI);
        }
        try {
            extDevice.readAndVerifyConfiguration();
        } catch (RuntimeException e) {
            logger.error("Device {}: configuration check failed: {}", extDevice.getFullDeviceName(), e.getMessage());
            deviceAPI.setDeviceErrorState(deviceId, e);
            deviceAPI.updateDeviceStatus(deviceId, false, "Configuration error: " + e.getMessage());
            context.getAutowireCapableBeanFactory().destroyBean(extDevice);
            return;
        }
        device.extDevice = extDevice;
        Thread run = new Thread(() -> run(device, extDevice), "device-" + deviceId);
        run.setDaemon(true);
        runs.put(deviceId, run);
        run.start();
        logger.info("Device {} ({}) started: {}", deviceId, device.name, extDevice.getClass().getName());
    }

    /** The type's device class as a bean of the root context, or created and autowired when it is none. */
    private ExtDevice createDevice(Class<?> deviceClass) {
        for (String name : context.getBeanNamesForType(deviceClass)) {
            if (deviceClass.equals(context.getType(name))) {
                return (ExtDevice) context.getBean(name);
            }
        }
        return (ExtDevice) context.getAutowireCapableBeanFactory().createBean(deviceClass);
    }

    private void run(HostData.DeviceData device, ExtDevice extDevice) {
        try {
            extDevice.execute();
        } catch (RuntimeException e) {
            logger.error("Device {} ended with an error: {}", extDevice.getFullDeviceName(), e.getMessage(), e);
            if (data.findDevice(device.id) != null) {
                deviceAPI.setDeviceErrorState(device.id, e);
            }
        } finally {
            if (device.extDevice == extDevice) {
                device.extDevice = null;
            }
            runs.remove(device.id, Thread.currentThread());
            context.getAutowireCapableBeanFactory().destroyBean(extDevice);
            logger.info("Device {} stopped", extDevice.getFullDeviceName());
        }
    }

    /** Stops the device (it stays on the printer and in the host data). */
    public void stopDevice(long deviceId) {
        stop(deviceId, false);
    }

    /** Removes the device: it unregisters from the printer, then leaves the host data. */
    public void removeDevice(long deviceId) {
        stop(deviceId, true);
        data.devices.removeIf(d -> d.id == deviceId);
        logger.info("Device {} removed", deviceId);
    }

    private void stop(long deviceId, boolean isBeingDeleted) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId);
        }
        ExtDevice extDevice = device.extDevice;
        Thread run = runs.get(deviceId);
        if (extDevice != null) {
            extDevice.requestStop(isBeingDeleted);
            extDevice.setStopRequested(true);
        }
        if (run != null) {
            try {
                run.join(STOP_WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (run.isAlive()) {
                logger.warn("Device {} did not stop within {} ms", deviceId, STOP_WAIT_MILLIS);
            }
        }
    }

    /**
     * Upgrades the device to newType along the path registered for its type (ExtDeviceTypeUpgradeRegistry):
     * asks the path's hooks (a bean of the root context) isUpgradeable (false: nothing to do), records
     * the new type and calls preStop with the old definition (an exception there puts the old type
     * back and is thrown on; the device runs on), stops the device, calls postUpgradePreStart and
     * starts the device of the new type, flagged as upgrading for its setup. A failure after the stop
     * puts the old type, config and capabilities back and starts the device again.
     */
    public boolean upgradeDevice(long deviceId, String newType)
            throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
        HostData.DeviceData device = data.findDevice(deviceId);
        ExtDeviceTypeUpgradeRegistry.UpgradePath path = device == null ? null
                : context.getBean(ExtDeviceTypeUpgradeRegistry.class).getUpgradePath(device.type);
        if (path == null || !path.toType().equals(newType)) {
            throw new IllegalArgumentException("Device " + deviceId + " has no upgrade path to " + newType);
        }
        BaseExtDeviceUpgradeHooks hooks = context.getBean(path.hooks());
        DeviceUtilities utilities = context.getBean(DeviceUtilities.class);
        String oldType = device.type;
        DeviceDefinition before = utilities.getExtDeviceDefinition(deviceId);
        if (!hooks.isUpgradeable(before)) {
            logger.info("Device {} ({}) needs no upgrade to {}", deviceId, oldType, newType);
            return false;
        }
        device.type = newType;
        try {
            hooks.preStop(before);
        } catch (ExtDeviceUpgradeException | ExtDeviceUpgradeRollbackException | RuntimeException e) {
            device.type = oldType;
            logger.warn("Upgrade of device {} to {} refused: {}", deviceId, newType, e.getMessage());
            throw e;
        }
        Map<String, String> config;
        Map<String, List<String>> capabilities;
        synchronized (device) {
            config = new LinkedHashMap<>(device.config);
            capabilities = new LinkedHashMap<>(device.capabilities);
        }
        stopDevice(deviceId);
        try {
            hooks.postUpgradePreStart(utilities.getExtDeviceDefinition(deviceId));
            deviceAPI.setDeviceUpgradingConfig(deviceId, true);
            startDevice(deviceId);
        } catch (RuntimeException e) {
            logger.error("Upgrade of device {} to {} failed, rolled back: {}", deviceId, newType, e.getMessage(), e);
            synchronized (device) {
                device.config.clear();
                device.config.putAll(config);
                device.capabilities.clear();
                device.capabilities.putAll(capabilities);
            }
            device.type = oldType;
            startDevice(deviceId);
            throw e;
        }
        logger.info("Device {} upgraded from {} to {}", deviceId, oldType, newType);
        return true;
    }

    /** The context closes: the devices stop (they stay registered on their printers). */
    @Override
    public void destroy() {
        List<Long> running = new ArrayList<>(runs.keySet());
        running.forEach(this::stopDevice);
    }

    // --- sharp ---
    /** The administrator deploys a staged device: the host has its device object set the printer up (deploy). */
    public void deployDevice(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null || !(device.extDevice instanceof com.brarorex.server.lang.ext.device.DeployableExtDevice extDevice)) {
            throw new IllegalStateException("Device " + deviceId + " does not run");
        }
        extDevice.deploy();
    }
}
