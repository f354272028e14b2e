/*
 * Extracts request details for the device web pages: a numeric device id parsed from the request
 * URI, and the URI template variables that Spring's handler mapping stored on the request.
 */
package com.brarorex.device.web.konica.helper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.servlet.HandlerMapping;

public class KMRequestUriHelper {

    /*
        Matches the device id in request URIs such as:
        /konica/ioption/90000264/maintain
     */

    private static final Pattern KM_DEVICE_URI_PATTERN = Pattern.compile("/konica/ioption/(\\d+)/");

    public long extractDeviceId(final HttpServletRequest request) {
        Matcher m = KM_DEVICE_URI_PATTERN.matcher(request.getRequestURI());
        // find() matches anywhere in the URI, so "/konica/ioption/90000264/maintain" yields
        // 90000264; the slash after the digits is required, and with no match the result is -1.
        if (m.find()) {
            return Long.parseLong(m.group(1));
        }
        return -1;
    }

    public Map<String, String> getPathVariables(final HttpServletRequest request) {
        Object pathVariables = request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        // An absent or non-map attribute gives an empty immutable map.
        if (pathVariables instanceof Map) {
            return (Map<String, String>) pathVariables;
        }
        return Collections.emptyMap();
    }
}
