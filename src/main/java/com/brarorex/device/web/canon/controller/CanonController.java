package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.CanonDeviceIdWrapper;
import com.brarorex.device.web.model.DeviceId;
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
 * Stereotype of the Canon MEAP controllers: Canon-qualified, served under /canon-meap, and their
 * device id parameters also checked to name a Canon device.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Canon
@Controller
@Validated
@RequestMapping("/canon-meap")
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = CanonDeviceIdWrapper.class, transactional = true)
public @interface CanonController {
}
