/*
 * Reports the progress status of the current user's HP scan job on one device as a plain-text HTTP
 * body. The GET handler reads the scan job held in the user session and accepts it only if it is
 * an HpScanJob bound to the requested device ID. In that case it returns the name of the job's
 * status enum; otherwise it returns an empty body. The constructor only forwards the HP-qualified
 * resources and style, plus the shared services, to DeviceController.
 */
package com.brarorex.device.web.hp.ent.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.controller.HpController;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.hp.scan.HpScanJob;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.io.Serializable;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * HP integrated scanning status
 */
@HpScan
@HpController
public class HpEntScanStatusController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(HpEntScanStatusController.class);

    @Autowired
    protected HpEntScanStatusController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            final MessageSource messageSource, final UserSession userSession,
            @Hp final DeviceStyle style, final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @ResponseBody
    @RequestMapping(path = "/{deviceId}/scan-progress-status", method = RequestMethod.GET)
    public ResponseEntity<String> getStatus(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId) {
        Optional<CommonScanJob<? extends Serializable>> scanJob = userSession.getScanJob();
        // The session can hold scan jobs of other kinds, so the type check must come before the
        // cast on the next line.
        if (scanJob.isPresent() && scanJob.get() instanceof HpScanJob) {
            HpScanJob hpScanJob = (HpScanJob) scanJob.get();
            // A job started on another device counts as not found: polling device 5 while the
            // session job belongs to device 7 gives an empty body.
            if (deviceId == hpScanJob.getDeviceId()) {
                String integratedScanJobStatus = hpScanJob.getJobStatus().name();

                logger.debug("Status of the job {}: {}", hpScanJob.getId(), integratedScanJobStatus);

                return ResponseEntity.ok(integratedScanJobStatus);
            }
        }

        logger.debug("Could not find a scan job for user {} on device {}", userSession.getUsername(), deviceId);

        // A missing job still answers 200 with an empty string, so callers must treat "" as "no
        // job" rather than expect an error status.
        return ResponseEntity.ok("");
    }
}
