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

@RestController
@RequestMapping(path = {
        "/{version:1\\.[0-7]\\.0}/{deviceId}/{sessionId}",
        VersionTwo.PATTERN + "/{" + ApiConstants.DEVICE_ID + "}"
})
@MediaTypeVersion
@Target(ElementType.TYPE) // Create annotation type
@Retention(RetentionPolicy.RUNTIME) // How long we want to retain the annotated code, @Retention(value = RetentionPolicy.RUNTIME) is required for
                                    // Spring to be able to access the expressions on runtime
@Documented // Intended to be documented by tools like Javadoc
/**
 * This is a custom stereotype {@link org.springframework.web.bind.annotation.RestController} with 2 request
 * mapping paths, one for each version.
 *
 * <p> For Version 1,
 * <ul>
 * <li> path <code>/version/device id/session id</code>
 * <li> expects a version number variable pulled from the path
 * <li> a session ID must be included as a variable
 * <li> an authentication token is not needed
 * <li> a device ID must be included as a variable in the path
 * <li> a secure connection between client and server is not enforced or verified
 * </ul>
 *
 * <p> For Version 2 and newer,
 * <ul>
 * <li> a session ID is <b>not</b> included as a variable nor validated
 * <li> version number variables are not pulled from the request path
 * <li> an authentication token and header are needed
 * <li> a secure SSL/TLS connection between client and server is enforced and verified
 * </ul>
 */
public @interface DeviceApiRestController {
}
