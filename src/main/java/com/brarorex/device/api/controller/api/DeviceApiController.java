/*
 * Publishes discovery endpoints that list the URL patterns the application serves: one for the 1.x
 * API and one for v2. Both read the same Spring RequestMappingHandlerMapping at request time, so
 * the lists reflect the handlers registered in the running context. Patterns are picked by a text
 * marker, and the results are collected into a TreeSet, which returns them sorted with duplicates
 * removed.
 */
package com.brarorex.device.api.controller.api;

import com.brarorex.device.api.VersionTwo;
import com.brarorex.device.api.model.ApiDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@RestController
public class DeviceApiController {

    /**
     * Injected by bean name, because a context can hold more than one
     * RequestMappingHandlerMapping.
     */
    private final RequestMappingHandlerMapping handlerMapping;

    @Autowired
    DeviceApiController(@Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    /**
     * Matches only the version segments 1.0.0 through 1.7.0. Whichever of these is requested, the
     * reply reports 1.7.0 as the version and 1.0.0 as the minimum.
     */
    @GetMapping(value = "/{version:1\\.[0-7]\\.0}/apis")
    public ResponseEntity<Object> getApiDetailsVersionOne() {
        Map<String, Object> responseBody = new HashMap<>();
//        Hard-coded the version to 1.7.0
        responseBody.put("version", "1.7.0");
        responseBody.put("minVersion", "1.0.0");
        responseBody.put("apis", getVersionOneApis());
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Keeps only patterns containing the exact text version:1\.[0-7]\.0 and rewrites it to a plain
     * version variable, so /{version:1\.[0-7]\.0}/apis becomes /{version}/apis. A pattern whose
     * version uses any other regex is left out.
     */
    private Set<String> getVersionOneApis() {
        Set<RequestMappingInfo> requestMappings = handlerMapping.getHandlerMethods().keySet();
        Set<String> apis = new TreeSet<>();
//        Hack to remove the 1\\.[0-7]\\.0 from uris and add version as explicit path variable
        requestMappings.forEach(mapping -> apis.addAll(mapping.getPatternValues()
                .stream()
                .filter(api -> api.contains("version:1\\.[0-7]\\.0"))
                .map(api -> api.replace("version:1\\.[0-7]\\.0", "version"))
                .collect(Collectors.toSet())));
        return apis;
    }

    @GetMapping(value = "/v2/apis")
    public ResponseEntity getApiDetailsVersionTwo() {
        ApiDetails apiDetails = new ApiDetails();
        // The version bounds come from VersionTwo constants, whereas the 1.x handler writes them
        // out literally.
        apiDetails.setVersion(VersionTwo.CURRENT_VERSION);
        apiDetails.setMinVersion(VersionTwo.MINIMUM_VERSION);
        apiDetails.setApis(getVersionTwoApis());
        return new ResponseEntity<>(apiDetails, HttpStatus.OK);
    }

    /**
     * Selects any pattern containing /v2 anywhere, without rewriting it. This endpoint's own
     * /v2/apis is therefore listed, as is /v2/device-types/register when that profile is active.
     */
    private Set<String> getVersionTwoApis() {
        Set<RequestMappingInfo> requestMappings = handlerMapping.getHandlerMethods().keySet();
        Set<String> apis = new TreeSet<>();
        requestMappings.forEach(mapping -> apis.addAll(mapping.getPatternValues()
                .stream()
                .filter(api -> api.contains("/v2"))
                .collect(Collectors.toSet())));
        return apis;
    }
}
