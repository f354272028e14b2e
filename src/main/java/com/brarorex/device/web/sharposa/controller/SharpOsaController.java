package com.brarorex.device.web.sharposa.controller;

import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaDeviceIdWrapper;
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
 * to be Sharp OSA specific.
 *
 * @see org.springframework.web.bind.annotation.Mapping
 * @see Controller
 * @see SharpOsa
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SharpOsa
@Controller
@Validated
@RequestMapping(value = {
        "/sharp-osa-n2",
        "/toshiba-econnect-n2",
        "/sharp-osa-le"
})
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = SharpOsaDeviceIdWrapper.class, transactional = true)
public @interface SharpOsaController {
}
