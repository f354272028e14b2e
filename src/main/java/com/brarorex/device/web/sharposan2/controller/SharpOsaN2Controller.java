package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2DeviceIdWrapper;
import com.brarorex.device.web.validation.ExtendParameterValidation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Annotation that can be used to easily tag {@link org.springframework.stereotype.Controller} classes
 * to be Sharp OSA N2 (and Toshiba eConnect N2) specific.
 *
 * @see org.springframework.web.bind.annotation.Mapping
 * @see Controller
 * @see SharpOsaN2
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SharpOsaN2
@Controller
@Validated
@RequestMapping(value = {
        "/sharp-osa-n2",
        "/toshiba-econnect-n2"
})
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = SharpOsaN2DeviceIdWrapper.class, transactional = true)
public @interface SharpOsaN2Controller {
}
