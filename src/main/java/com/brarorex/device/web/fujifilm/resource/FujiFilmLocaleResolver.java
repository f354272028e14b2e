/*
 * Resolves the locale for a FujiFilm device request. The device id is taken from the request by
 * the FujiFilm DeviceResources bean. A per-device override from FujiFilmManager wins. Otherwise
 * the user locale reported by ExtDeviceAPI for that device is used.
 */
package com.brarorex.device.web.fujifilm.resource;

import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmManager;
import com.brarorex.device.web.resource.DeviceLocaleResolver;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@FujiFilm
@Component
public class FujiFilmLocaleResolver implements DeviceLocaleResolver {
    private final FujiFilmManager fujiFilmManager;
    private final DeviceResources deviceResources;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public FujiFilmLocaleResolver(@FujiFilm final DeviceResources deviceResources,
                                  final FujiFilmManager fujiFilmManager, final ExtDeviceAPI extDeviceAPI) {
        this.deviceResources = deviceResources;
        this.fujiFilmManager = fujiFilmManager;
        this.extDeviceAPI = extDeviceAPI;
    }

    @Nullable
    public Locale resolveLocale(HttpServletRequest request) {
        final long deviceId = deviceResources.extractDeviceId(request);
        // A null override falls through to the API lookup; the result can still be null if that
        // lookup returns none, hence @Nullable.
        return Optional.ofNullable(fujiFilmManager.getLocaleOverride(deviceId))
                .orElseGet(() -> extDeviceAPI.getUserLocale(deviceId));
    }
}
