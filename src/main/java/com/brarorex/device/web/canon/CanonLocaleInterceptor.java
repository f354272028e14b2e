/*
 * Sets the locale of each Canon request before its handler runs. It reads the device id from the
 * path segment after canon-meap and starts from the locale CanonUtils gives for that device. If
 * the device is idle or a guest is logged in, a locale stored in CanonDeviceLocale overrides it;
 * otherwise the logged-in user's default locale does. The chosen locale goes to Spring's
 * LocaleResolver. CanonWebPluginConfig registers this interceptor for canon-meap paths.
 */
package com.brarorex.device.web.canon;

import biz.papercut.pcng.ext.device.ExtDeviceIntegrationAPI;

import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
public class CanonLocaleInterceptor implements HandlerInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(CanonLocaleInterceptor.class);
	
	private final ExtDeviceAPI extDeviceAPI;
	private final CanonUtils canonUtils;
    private final CanonDeviceLocale canonDeviceLocale;
    private final ExtDeviceIntegrationAPI extDeviceIntegrationAPI;
    private final UserSession userSession;

	@Autowired
	CanonLocaleInterceptor(final ExtDeviceAPI extDeviceAPI,
                           final CanonUtils canonUtils,
                           final ExtDeviceIntegrationAPI extDeviceIntegrationAPI,
                           final CanonDeviceLocale canonDeviceLocale,
                           final UserSession userSession){
		this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
		this.extDeviceAPI = extDeviceAPI;
		this.canonUtils = canonUtils;
        this.canonDeviceLocale = canonDeviceLocale;
        this.userSession = userSession;
	}

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) {

		// Example: for /canon-meap/42/login, canon-meap starts at index 1 and the next slash is at
		// 11, so the id starts at 12. The following slash is at 14, so substring(12, 14) gives 42.
		int idStartIndex = request.getRequestURI().indexOf('/', request.getRequestURI().indexOf("canon-meap")) + 1;
		int idEndIndex = request.getRequestURI().indexOf('/', idStartIndex);
		// A non-numeric segment throws here, outside the try block, so the catch below does not
		// handle it.
		long deviceId = Long.parseLong(request.getRequestURI().substring(idStartIndex, idEndIndex));
		boolean deviceInUse = extDeviceAPI.getDeviceStatus(deviceId).isInUse();
		Locale localeToUse =canonUtils.getLocale(deviceId);

		try {
			// When there is no user in session, or the user is a guest, the stored device locale
			// wins. A null stored value keeps the CanonUtils locale.
			if (!deviceInUse || (userSession != null && userSession.isAuthenticated() && userSession.isGuestLogin())) {
				// This could be an ad-hoc request, such as a setup, an unregister, etc.
                Locale deviceLocale = canonDeviceLocale.getDeviceLocale(deviceId);
                if (deviceLocale != null){
                    localeToUse = deviceLocale;
                }
			} else {
				// For a signed-in user, that user's default locale replaces the device locale
				// whenever one is set.
				String username = extDeviceIntegrationAPI.getLoggedInUsername(deviceId);
				Locale userDefault = extDeviceAPI.getUserDefaultLocale(username);
				if (userDefault != null) {
					localeToUse = userDefault;
				}
			}
			RequestContextUtils.getLocaleResolver(request).setLocale(request, response, localeToUse);
		} catch (Exception e) {
			// A failure is only logged, and preHandle still returns true, so the request goes on
			// with whatever locale the resolver already had.
			logger.error("Failed to set request locale for device '{}': {}", deviceId, e);
		}
		return true;
	}
}
