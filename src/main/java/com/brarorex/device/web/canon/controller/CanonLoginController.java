/*
 * Canon variant of the login flow that adjusts the shared LoginController at its hook points.
 * Before the login screen it checks that the embedded app version is compatible and marks the
 * device as awaiting login. After authentication it either throws or marks the device as logged
 * in. The per-device flags for guest label, functions at login, direct-to-release and skipping an
 * empty release are read through CanonUtils.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.resource.CanonDeviceResources;
import com.brarorex.device.web.canon.resource.CanonDeviceStyle;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.BrowserNotSupportedException;
import com.brarorex.device.web.controller.LoginController;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;
import java.util.Optional;

import javax.security.auth.login.LoginException;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@CanonController
public class CanonLoginController extends LoginController {

    /**
     * Used as the source of every device-specific config value and of the embedded-version
     * compatibility check in this class.
     */
    private final CanonUtils canonUtils;

    /**
     * When true, deviceLogin throws LoginException before the device status changes. It is false
     * unless something sets it, and no method shown here does.
     */
    private boolean deviceLoginFail;

    @Autowired
    public CanonLoginController(ExtDeviceAPI extDeviceAPI, ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                CanonDeviceResources resources, CanonDeviceStyle style, MessageSource messageSource,
                                UserSession userSession, EventBus eventBus, ResourceConfig resourceConfig,
                                HttpServletRequest servletRequest, TransactionHelper transactionHelper,
                                CanonUtils canonUtils) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus,
                resourceConfig, servletRequest, transactionHelper);

        this.canonUtils = canonUtils;
    }

    @Override
    protected void deviceLogin(Locale locale, long deviceId, String username, RedirectAttributes redirectAttrs,
                               AuthResponse authResponse) throws LoginException {

        // 登入失败时抛出异常，否则把设备状态更新为用户已登入。
        if (deviceLoginFail) {
            throw new LoginException("Canon MEAP device login error");
        }

        // The status text is resolved in the JVM default locale rather than the request locale
        // passed in, with the username as the message argument. True pairs with the logged-in
        // text, just as false pairs with the awaiting-login text below.
        extDeviceAPI.updateDeviceStatus(deviceId, true,
                getMessage("canon.meap.device-status.user-logged-in", Locale.getDefault(), username));
    }

    @Override
    protected Optional<String> beforeShowLoginScreen(long deviceId, String cardNumber,
                                                     RedirectAttributes redirectAttributes) {
        // The compatibility check runs first, so an incompatible device gets
        // BrowserNotSupportedException and its status is never switched to awaiting login.
        if (!canonUtils.isEmbeddedVersionCompatible(deviceId)) {
            throw new BrowserNotSupportedException(getMessage("canon.meap.embedded.incompatible", Locale.getDefault()));
        }
        // The device status is set before the superclass runs, so it already reads awaiting login
        // whatever screen or redirect the superclass then picks.
        extDeviceAPI.updateDeviceStatus(deviceId, false,
                getMessage("canon.meap.device-status.awaiting-login", Locale.getDefault()));

        // The superclass's Optional is returned as is, so this override changes nothing about
        // where the request goes.
        return super.beforeShowLoginScreen(deviceId, cardNumber, redirectAttributes);
    }

    @Override
    /* Canon 设备不处理设备忙的状态，所以返回 false。 */
    protected boolean isDeviceBusy(long deviceId) {
        return false;
    }

    @Override
    public Optional<String> getGuestAccessButtonLabelOverride(Locale locale, long deviceId) {
        // Returns whatever per-device value CanonUtils holds for the guest access label, and an
        // empty Optional when it holds none.
        return canonUtils.getDeviceConfig(deviceId, CommonConfigOption.GUEST_ACCESS_LABEL);
    }

    @Override
    protected boolean isShowDeviceFunctionsAtLogin(long deviceId) {
        // This flag and the two below are each read per device as booleans through CanonUtils,
        // keyed by a CommonConfigOption.
        return canonUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN);
    }

    @Override
    protected boolean isDirectToPrintRelease(long deviceId) {
        return canonUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.DIRECT_TO_RELEASE_PAGE);
    }

    @Override
    protected boolean isSkipPrintReleaseWhenNoPrintJobs(long deviceId) {
        return canonUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS);
    }


}
