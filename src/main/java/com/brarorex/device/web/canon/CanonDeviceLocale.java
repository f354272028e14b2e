/*
 * Keeps a per-device locale in a ConcurrentHashMap that setDeviceLocale writes and
 * CanonLocaleInterceptor reads when a device is idle or a guest is logged in.
 */
package com.brarorex.device.web.canon;

import com.sun.istack.Nullable;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CanonDeviceLocale {

    private final ConcurrentHashMap<Long, Locale> localeMap;

    public CanonDeviceLocale() {
        this.localeMap = new ConcurrentHashMap<>();
    }

    public void setDeviceLocale(Long id, Locale locale) {
        // A null locale clears the device's entry rather than being stored, since
        // ConcurrentHashMap rejects null values.
        if (locale == null){
            if (localeMap.containsKey(id)){
                localeMap.remove(id);
            }
            return;
        }
        if (id == null) return;
        localeMap.put(id, locale);
    }

    @Nullable
    public Locale getDeviceLocale(Long id) {
        return localeMap.get(id);
    }
}
