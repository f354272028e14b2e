package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpDeviceIdWrapper;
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
 * Marks an HP device controller mapped under "/hp" with validated device ids.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Hp
@Controller
@Validated
@RequestMapping("/hp")
@ExtendParameterValidation(
        constraint = DeviceId.class,
        wrapper = HpDeviceIdWrapper.class,
        transactional = true)
public @interface HpController {

}
