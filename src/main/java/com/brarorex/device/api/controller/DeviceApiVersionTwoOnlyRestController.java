package com.brarorex.device.api.controller;

import com.brarorex.device.api.ApiConstants;
import com.brarorex.device.api.VersionTwo;
import com.brarorex.device.api.version.MediaTypeVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Resolves to "/v2/{deviceId}", so full URLs look like "/device-api/v2/42/...", which the Spring
 * Security filter covers. Because of produces, requests whose Accept header excludes JSON do not
 * match these mappings.
 */
@RestController
@RequestMapping(path ={
            VersionTwo.PATTERN + "/{" + ApiConstants.DEVICE_ID + "}"
        } ,
        produces = "application/json;charset=utf-8"
)
@MediaTypeVersion
@Target(ElementType.TYPE) // Create annotation type
@Retention(RetentionPolicy.RUNTIME) // How long we want to retain the annotated code, @Retention(value = RetentionPolicy.RUNTIME) is required for
// Spring to be able to access the expressions on runtime
@Documented // Intended to be documented by tools like Javadoc
/**
 * This is a custom stereotype {@link org.springframework.web.bind.annotation.RestController} with the request
 * mapping path for Version 2 only, producing JSON.
 *
 * <p>For Version 2 and newer,
 * <ul>
 * <li> path <code>/v2/device id</code>
 * <li> a session ID is <b>not</b> included as a variable nor validated
 * <li> version number variables are not pulled from the request path
 * <li> an authentication token and header are needed
 * <li> a secure SSL/TLS connection between client and server is enforced and verified
 * </ul>
 */
public @interface DeviceApiVersionTwoOnlyRestController {
}
