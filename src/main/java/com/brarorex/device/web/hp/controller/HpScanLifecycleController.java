/*
 * Handles the HP-specific parts of a scan job's life: it accepts the user's cancel request and
 * builds the device-side scan session for a new server job. The rest of the lifecycle is left to
 * ScanLifecycleController, typed to HpScanJob and HpScanSession. Cancelling does not stop the job
 * here; it posts an HpScanJobRequestToCancelEvent on the shared EventBus and redirects to the
 * in-progress page with canceling=true. Building a session relies on the UserSession already
 * holding the device id and the username.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanLifecycleController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpMultiFunctionExtDevice;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.hp.scan.HpScanJob;
import com.brarorex.device.web.hp.scan.HpScanJobRequestToCancelEvent;
import com.brarorex.device.web.hp.scan.HpScanSession;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@HpScan
@HpController
public class HpScanLifecycleController extends ScanLifecycleController<HpScanJob, HpScanSession> {

    @Autowired
    protected HpScanLifecycleController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig
    ) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @PostMapping(path = "/{deviceId}/scan-cancel")
    public String cancelScan(
            final RedirectAttributes redirectAttributes,
            @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId
    ) {
        // A cancel request with no job in the session throws IllegalStateException instead of
        // redirecting.
        final CommonScanJob<?> scanJob = userSession.getScanJob()
                .orElseThrow(() -> new IllegalStateException("Cannot cancel scan job, no job started"));
        // The event carries the job as a CommonScanJob of unknown type; the actual cancel is left
        // to whatever handles this event on the EventBus.
        this.eventBus.post(new HpScanJobRequestToCancelEvent<>(scanJob));
        // This is a relative redirect back to the in-progress page, where canceling=true is read
        // by HpScanInProgressController.isCanceling.
        return "redirect:scan-in-progress?canceling=true";
    }

    @Override
    protected HpScanSession createDeviceScanSession(final String serverJobId) {
        final long deviceId = this.userSession.getDeviceId();
        // The device is looked up as HpOxpMultiFunctionExtDevice, so an id whose device is not of
        // that type is reported as not found, just like an unknown id.
        final HpOxpMultiFunctionExtDevice device = this.extDeviceAPI
                .findDevice(deviceId, HpOxpMultiFunctionExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        return device.createScanSession(this.userSession.getUsername(), serverJobId, this.scanSettings);
    }
}
