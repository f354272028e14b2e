/*
 * Holds an insertion-ordered mapping from app keys to device menu destinations, plus the key of
 * the currently selected app.
 */
package com.brarorex.device.web.fujixerox.soap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FujiXeroxCustomServices {
    Map<String, String> customServices = new LinkedHashMap<>();
    String selected = null;

    public void setCustomServices(Map<String, String> customServices) {
        this.customServices = customServices;
    }

    public Map<String, String> getCustomServices() {
        return customServices;
    }

    public void addCustomService(String appName, String appAddress) {
        customServices.put(appName, appAddress);
    }

    public void removeCustomService(String appName) {
        customServices.remove(appName);
    }

    public void selectCustomService(String selected) {
        this.selected = selected;
    }

    /**
     * Linear scan for the entry whose key equals the selected key; returns null when nothing is
     * selected or that key is absent.
     */
    public Map.Entry<String, String> getSelectedService() {
        for (final Map.Entry<String, String> pair : customServices.entrySet()) {
            if (pair.getKey().equals(selected)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * The subList start reduces to n, so keys from position n onward are removed and the first n
     * kept; five entries with n = 2 keep two. Keys are copied first, so removal leaves the
     * traversal intact.
     */
    public void trimToSize(int n) {
        Arrays.asList(customServices.keySet().toArray())
                .subList(customServices.size() - (customServices.size() - n), customServices.size())
                .forEach(customServices.keySet()::remove);
    }
}
