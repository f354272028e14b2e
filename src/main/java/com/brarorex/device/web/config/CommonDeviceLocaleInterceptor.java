package com.brarorex.device.web.config;

import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Sets current HTTP request {@link Locale} based on device context:
 * if a request's URI provides a device ID, current locale will
 * be set to {@link ExtDeviceAPI#getUserLocale(long) the locale
 * returned} from the device using {@link LocaleResolver}.
 */
@Component
public class CommonDeviceLocaleInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(CommonDeviceLocaleInterceptor.class);

    private static final String BASE_PREFIX = "/device-web/";

    protected final ExtDeviceAPI extDeviceAPI;

    @Autowired
    protected CommonDeviceLocaleInterceptor(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * The result depends only on the HTTP method. A failure while setting the locale is logged and
     * never blocks the request.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        boolean isExpectedRequestMethod = isExpectedRequestMethod(request);
        String uri = request.getRequestURI();
        try {
            long deviceId = getDeviceIdFromUri(uri);
            // A missing ID (-1) or any other invalid ID leaves the request locale unchanged.
            if (!Device.isValidDeviceId(deviceId)) {
                return isExpectedRequestMethod;
            }

            Locale locale = extDeviceAPI.getUserLocale(deviceId);
            LocaleResolver requestLocaleResolver = RequestContextUtils.getLocaleResolver(request);
            if (requestLocaleResolver != null) {
                requestLocaleResolver.setLocale(request, response, locale);
            } else {
                logger.warn("LocaleResolver not found for request URI: {}", uri);
            }
        } catch (Exception e) {
            logger.error("Failed to set request locale from URI {}", uri, e);
        }
        return isExpectedRequestMethod;
    }

    /**
     * Only GET and POST return true, so any other method stops the handler chain.
     */
    protected boolean isExpectedRequestMethod(HttpServletRequest request) {
        return StringUtils.equalsIgnoreCase(request.getMethod(), "GET")
                || StringUtils.equalsIgnoreCase(request.getMethod(), "POST");
    }

    /**
     * Returns a device ID from a request URI.
     *
     * @param uri request URI
     * @return device ID parsed from the URI, -1
     *         if not found
     * @throws NumberFormatException if the string does not contain a parsable {@code long}
     */
    protected long getDeviceIdFromUri(String uri) {
        // indexOf matches the prefix anywhere in the URI, not only at its start.
        int baseDeviceWebPrefixIndex = uri.indexOf(BASE_PREFIX);
        if (baseDeviceWebPrefixIndex == -1) {
            return -1L;
        }
        // Skips the module segment, then reads up to the next slash. For example,
        // "/device-web/print/42/home" gives "42". With no slash after the ID, substring throws.
        int idStartIndex = uri.indexOf('/', baseDeviceWebPrefixIndex + BASE_PREFIX.length()) + 1;
        int idEndIndex = uri.indexOf('/', idStartIndex);
        return Long.parseLong(uri.substring(idStartIndex, idEndIndex));
    }

}
