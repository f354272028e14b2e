/*
 * Spring MVC interceptor that limits any request whose URI contains "ricoh" to callers whose IP
 * matches the device named in the path. preHandle takes the numeric device ID from the segment
 * after the next slash following "ricoh". It then reads the caller's IP and the device's
 * "system.hostname" config, and asks isRequestFromDevice to compare them through address
 * resolution. A malformed ID gives 400, a mismatch or unresolvable address gives 403, and URIs
 * without "ricoh" pass unchecked.
 */
package com.brarorex.device.web.ricoh;

import biz.papercut.pcng.service.ConfigManager;
import biz.papercut.pcng.web.util.WebUtils;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class RicohSecurityInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(RicohSecurityInterceptor.class);
    private final ExtDeviceAPI extDeviceAPI;
    private final ConfigManager configManager;

    @Autowired
    public RicohSecurityInterceptor(final ExtDeviceAPI extDeviceAPI,
                                    final ConfigManager configManager) {
        this.extDeviceAPI = extDeviceAPI;
        this.configManager = configManager;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            final String uri = request.getRequestURI();
            // Plain substring search, so "ricoh" anywhere in the URI, even inside another word,
            // triggers the device check.
            final int ricohIndex = uri.indexOf("ricoh");

            if (ricohIndex == -1) {
                return true;
            }

            // Example: "/app/ricoh/42/login" gives ricohIndex 5, next slash at 10, so idStartIndex
            // 11 and idEndIndex 13, yielding "42". With no slash after "ricoh", indexOf returns -1
            // and idStartIndex becomes 0.
            final int idStartIndex = uri.indexOf('/', ricohIndex) + 1;
            final int idEndIndex = uri.indexOf('/', idStartIndex);

            // An ID that is the last segment, with no trailing slash, cannot be delimited and is
            // rejected rather than read to end of string.
            if (idEndIndex == -1) {
                logger.debug("Could not parse deviceId from URI: {}", uri);
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                return false;
            }

            final String deviceIdStr = uri.substring(idStartIndex, idEndIndex);
            // An empty or non-numeric segment throws NumberFormatException, which the catch below
            // turns into 400.
            final long deviceId = Long.parseLong(deviceIdStr);
            final String requestIp = WebUtils.getRemoteIP(request, configManager);
            final String deviceHost = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");

            if (isRequestFromDevice(requestIp, deviceHost)) {
                return true;
            }

            logger.debug("blocked request for device {} from mismatched IP {}. Expected: {}",
                    deviceId, requestIp, deviceHost);
            response.setStatus(HttpStatus.FORBIDDEN.value());
            return false;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            logger.debug("Error parsing URI: {}", request.getRequestURI(), e);
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return false;
        }
    }

    /**
     * Returns false for a null IP or a null or empty hostname. The hostname may resolve to several
     * addresses, and a match with any one of them passes. Resolution failure also returns false,
     * so the caller gets 403 rather than an error.
     */
    private boolean isRequestFromDevice(String requestIp, String deviceHost) {
        if (requestIp == null || deviceHost == null || deviceHost.isEmpty()) {
            return false;
        }

        try {
            // For an IP literal, Java only checks the format and does no DNS lookup.
            InetAddress requestAddress = InetAddress.getByName(requestIp);
            InetAddress[] deviceAddresses = InetAddress.getAllByName(deviceHost);

            for (InetAddress deviceAddress : deviceAddresses) {
                if (deviceAddress.equals(requestAddress)) {
                    return true;
                }
            }

            return false;
        } catch (UnknownHostException e) {
            logger.debug("Unable to resolve address. RequestIP: {}, DeviceHost: {}", requestIp, deviceHost, e);
            return false;
        }
    }
}
