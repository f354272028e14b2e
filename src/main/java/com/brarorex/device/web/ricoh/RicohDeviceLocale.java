/*
 * Keeps each device's locale in a concurrent map held by this singleton component, so all threads
 * share it.
 */
package com.brarorex.device.web.ricoh;

import com.sun.istack.Nullable;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class RicohDeviceLocale {
    private final ConcurrentHashMap<Long, Locale> localeMap = new ConcurrentHashMap<>();

    public void setDeviceLocale(Long deviceId, Locale deviceLocale) {
        // A null locale clears the device's entry; a non-null locale is stored only for a non-null
        // id, since ConcurrentHashMap accepts no null keys.
        if (deviceLocale == null && localeMap.containsKey(deviceId)) {
            localeMap.remove(deviceId);
        } else if (deviceLocale != null && deviceId != null) {
            localeMap.put(deviceId, deviceLocale);
        }
    }

    @Nullable
    public Locale getDeviceLocale(Long deviceId) {
        // Returns null when no locale has been set for the device.
        return localeMap.get(deviceId);
    }
}
