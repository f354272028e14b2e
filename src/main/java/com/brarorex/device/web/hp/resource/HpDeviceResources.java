/*
 * Adds device-specific script loading on top of DefaultDeviceResources, using the @Hp-qualified
 * Module passed to the parent.
 */
package com.brarorex.device.web.hp.resource;

import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.resource.DefaultDeviceResources;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** HP-specific extensions to the default resources */
@Hp
@Component
public class HpDeviceResources extends DefaultDeviceResources {
    @Autowired
    public HpDeviceResources(@Hp final com.brarorex.device.web.Module module) {
        super(module);
    }

    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        // Ignores the request and builds one path from the module's uriPrefix. For example, a
        // prefix of "x" gives "/device-web/js/x/common.js".
        return Collections.singletonList("/device-web/js/" + module.uriPrefix() + "/common.js");
    }
}
