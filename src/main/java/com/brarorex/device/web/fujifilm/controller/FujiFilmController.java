package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmDeviceIdWrapper;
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
 * Annotation used to specify controllers that should be available to the FujiFilm MFD.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@FujiFilm
@Controller
@Validated
@RequestMapping("/fb")
// Device ID parameters are validated through the FujiFilm-specific wrapper.
@ExtendParameterValidation(constraint = DeviceId.class, wrapper = FujiFilmDeviceIdWrapper.class, transactional = true)
public @interface FujiFilmController {}
