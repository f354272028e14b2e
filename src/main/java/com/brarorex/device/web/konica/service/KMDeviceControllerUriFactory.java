/*
 * Builds the URL path of each device-web controller, with the device id filled into that
 * controller's mapping. Every public getter hands one controller class to buildPath, which asks
 * Spring's MvcUriComponentsBuilder for the class-level mapping, expands it with the id and keeps
 * only the path, dropping scheme, host and query. The class holds no fields, so one instance can
 * serve any number of callers. Because fromController takes its base from the current servlet
 * request, these methods are meant to be called while a request is being handled.
 */
package com.brarorex.device.web.konica.service;

import com.brarorex.device.web.konica.controller.AccountSelectionController;
import com.brarorex.device.web.konica.controller.AuthenticateController;
import com.brarorex.device.web.konica.controller.EnterPinController;
import com.brarorex.device.web.konica.controller.HomeController;
import com.brarorex.device.web.konica.controller.InitController;
import com.brarorex.device.web.konica.controller.JobAccountController;
import com.brarorex.device.web.konica.controller.LoginDeviceController;
import com.brarorex.device.web.konica.controller.LogoutController;
import com.brarorex.device.web.konica.controller.MessageController;
import com.brarorex.device.web.konica.controller.NewPinController;
import com.brarorex.device.web.konica.controller.PrintReleaseController;
import com.brarorex.device.web.konica.controller.PrintSettingsController;
import com.brarorex.device.web.konica.controller.ProcessLoginController;
import com.brarorex.device.web.konica.controller.ScanActionsController;
import com.brarorex.device.web.konica.controller.ScanDetailsController;
import com.brarorex.device.web.konica.controller.ScanManualEntryController;
import com.brarorex.device.web.konica.controller.ScanPhonebookController;
import com.brarorex.device.web.konica.controller.ScanProgressController;
import com.brarorex.device.web.konica.controller.ScanSettingsController;
import com.brarorex.device.web.konica.controller.ScanTableOptionController;
import com.brarorex.device.web.konica.controller.SelfAssociationController;
import com.brarorex.device.web.konica.controller.StartController;
import com.brarorex.device.web.konica.controller.UnlockDeviceController;

import org.springframework.web.servlet.mvc.method.annotation.MvcUriComponentsBuilder;

/**
 * Maps page names to controller paths in one place, so callers never hard-code a controller's URL
 * and pick up any change to a mapping automatically.
 */
public class KMDeviceControllerUriFactory {
    /**
     * Each getter below differs only in the controller class passed to buildPath; adding a page
     * means adding its controller and one matching getter here.
     */
    public String getStartControllerPath(
            final long deviceId) {

        return buildPath(StartController.class, deviceId);
    }

    public String getPrintReleaseControllerPath(
            final long deviceId) {

        return buildPath(PrintReleaseController.class, deviceId);
    }

    public String getPrintSettingsControllerPath(
            final long deviceId) {

        return buildPath(PrintSettingsController.class, deviceId);
    }

    public String getAuthenticateControllerPath(
            final long deviceId) {
        return buildPath(AuthenticateController.class, deviceId);
    }

    public String getSelfAssociationControllerPath(
            final long deviceId) {

        return buildPath(SelfAssociationController.class, deviceId);
    }

    public String getEnterPinControllerPath(
            final long deviceId) {

        return buildPath(EnterPinController.class, deviceId);
    }

    public String getNewPinControllerPath(
            final long deviceId) {

        return buildPath(NewPinController.class, deviceId);
    }

    public String getAccountSelectionControllerPath(
            final long deviceId) {

        return buildPath(AccountSelectionController.class, deviceId);
    }

    public String getUnlockDeviceControllerPath(
            final long deviceId) {

        return buildPath(UnlockDeviceController.class, deviceId);
    }

    /**
     * The name here and the controller differ: this path resolves to JobAccountController's
     * mapping, so callers asking for it reach the job account page.
     */
    public String getCAMPControllerPath(
            final long deviceId) {

        return buildPath(JobAccountController.class, deviceId);
    }

    public String getLogoutControllerPath(
            final long deviceId) {

        return buildPath(LogoutController.class, deviceId);
    }

    public String getInitControllerPath(
            final long deviceId) {

        return buildPath(InitController.class, deviceId);
    }

    public String getProcessLoginControllerPath(
            final long deviceId) {

        return buildPath(ProcessLoginController.class, deviceId);
    }

    public String getMessageControllerPath(
            final long deviceId) {

        return buildPath(MessageController.class, deviceId);
    }

    public String getHomeControllerPath(
            final long deviceId) {

        return buildPath(HomeController.class, deviceId);
    }

    public String getScanActionsControllerPath(
            final long deviceId) {

        return buildPath(ScanActionsController.class, deviceId);
    }

    public String getScanDetailsControllerPath(
            final long deviceId) {

        return buildPath(ScanDetailsController.class, deviceId);
    }

    /**
     * The scan pages each resolve separately, so the URL for each comes only from its own
     * controller's class-level mapping.
     */
    public String getScanSettingsControllerPath(
            final long deviceId) {

        return buildPath(ScanSettingsController.class,
                deviceId);
    }

    public String getScanPhonebookControllerPath(
            final long deviceId) {

        return buildPath(ScanPhonebookController.class,
                deviceId);
    }

    public String getScanManualEntryControllerPath(
            final long deviceId) {

        return buildPath(ScanManualEntryController.class,
                deviceId);
    }

    public String getScanProgressControllerPath(
            final long deviceId) {

        return buildPath(ScanProgressController.class,
                deviceId);
    }

    public String getLoginDeviceControllerPath(final long deviceId) {
        return buildPath(LoginDeviceController.class,
                deviceId);
    }

    public String getScanTableOptionControllerPath(final long deviceId) {
        return buildPath(ScanTableOptionController.class,
                deviceId);
    }

    /**
     * For a mapping such as "/{id}/start", an id of 7 gives "/7/start". Expansion fills the first
     * URI variable with the id; a mapping with no variable ignores it, and one with two or more
     * variables fails, since only one value is supplied.
     */
    private static String buildPath(final Class<?> controllerClass,
            final long deviceId) {
        // encode() runs after expansion, so the expanded path is percent-encoded before getPath()
        // drops the host and query parts.
        return MvcUriComponentsBuilder.fromController(controllerClass).buildAndExpand(deviceId)
                .encode().getPath();
    }

}
