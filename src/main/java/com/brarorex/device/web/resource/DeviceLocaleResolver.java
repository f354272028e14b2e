package com.brarorex.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Interface to resolve the language to use.
 */
public interface DeviceLocaleResolver {

    /**
     * Resolve the locale for device web request.
     *
     * @param request  the request to parse the locale from
     * @return the locale, or null if there is not any user preferred {@link Locale} default (fall back to browser settings)
     */
    @Nullable
    Locale resolveLocale(HttpServletRequest request);
}
