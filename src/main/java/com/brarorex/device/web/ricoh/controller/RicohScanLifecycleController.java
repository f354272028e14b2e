/*
 * Binds the generic scan lifecycle controller to this device family's scan job and scan session
 * types. Its only behaviour is the factory method that builds a RicohScanSession for a server job
 * id. The new session gets the user session, event bus and RicohUtils held here, and the parent
 * drives when the factory is called.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanLifecycleController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.scan.RicohScanJob;
import com.brarorex.device.web.ricoh.scan.RicohScanSession;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohScanLifecycleController extends ScanLifecycleController<RicohScanJob, RicohScanSession> {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanLifecycleController.class);
    /**
     * Passed to every scan session created here; the controller does not use it itself.
     */
    private final RicohUtils ricohUtils;

    @Autowired
    public RicohScanLifecycleController(final ExtDeviceAPI extDeviceAPI,
                                        @Ricoh final DeviceResources resources,
                                        @Ricoh final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ScanSettings scanSettings,
                                        final ResourceConfig resourceConfig,
                                        final RicohUtils ricohUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.ricohUtils = ricohUtils;
    }

    @Override
    protected RicohScanSession createDeviceScanSession(final String serverJobId) {
        logger.debug("Creating device scan session for server job ID {}.", serverJobId);
        return new RicohScanSession(serverJobId, userSession, eventBus, ricohUtils);
    }
}
