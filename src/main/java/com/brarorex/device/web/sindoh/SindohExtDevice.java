/*
 * A prototype-scoped Spring component that extends the Konica Minolta browser device and moves its
 * config lookups from the Konica Minolta key prefix to the Sindoh one.
 */
package com.brarorex.device.web.sindoh;

import com.brarorex.device.web.konica.ioption.KMExtBrowserDevice;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sindohExtDevice")
@Scope("prototype")
public class SindohExtDevice extends KMExtBrowserDevice {

    public static final String SINDOH_CONFIG_PREFIX = "ext-device.sindoh.";

    /**
     * StringUtils.replace swaps every occurrence of the Konica Minolta prefix; for example
     * "ext-device.konica-minolta.timeout" becomes "ext-device.sindoh.timeout", and a null key
     * returns null.
     */
    static String deviceConfigName(String configKey) {
        return StringUtils.replace(configKey, "ext-device.konica-minolta.", SINDOH_CONFIG_PREFIX);
    }

    @Override
    protected String getDeviceConfigName(String configKey) {
        return deviceConfigName(configKey);
    }

    @Override
    protected boolean isValidProductName(String soapProductName) {
        if (super.isValidProductName(soapProductName)) {
            return false;
        }
        return true;
    }
}
