package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohDeviceIdWrapper;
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
 * Controller for service for Ricoh requests.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Ricoh
@Controller
@Validated
@RequestMapping("/ricoh")
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = RicohDeviceIdWrapper.class, transactional = true)
public @interface RicohController {
}
