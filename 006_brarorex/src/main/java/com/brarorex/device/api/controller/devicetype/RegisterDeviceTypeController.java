/*
 * Registers a new external device type from a JSON application description, through a POST
 * endpoint that is active only under the applicationServer Spring profile. The request is handled
 * in two phases. First the DTO is converted into an ExtDeviceType and its config options, and any
 * failure there is returned as 400, with a response code chosen by exception kind. Then both are
 * handed to the registry, where an IllegalArgumentException still gives 400 but any other failure
 * gives 500. Every failure is logged with the application name before being rethrown as a
 * DeviceApiException. Success returns 201.
 */
package com.brarorex.device.api.controller.devicetype;

import com.brarorex.device.api.DeviceApiException;
import com.brarorex.device.api.dto.register.DeviceApplicationDto;
import com.brarorex.device.api.dto.register.DeviceTypeDto;
import com.brarorex.device.api.model.ApiResponseCode;
import com.brarorex.device.api.version.MediaTypeVersion;
import com.brarorex.server.lang.ext.device.DeviceAuthMode;
import com.brarorex.server.lang.ext.device.DeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.RemoteExtDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("applicationServer")
@RestController
@RequestMapping(path = "/v2/device-types",
        produces = MediaType.APPLICATION_JSON_VALUE)
@MediaTypeVersion
public class RegisterDeviceTypeController {

    private static final Logger logger = LoggerFactory.getLogger(RegisterDeviceTypeController.class);

    /**
     * Receives each converted device type and its options; it is injected once through the
     * constructor and shared by all requests.
     */
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public RegisterDeviceTypeController(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    @PostMapping(path = "/register")
    public ResponseEntity registerDeviceType(@Valid @RequestBody DeviceApplicationDto app, HttpServletRequest request) throws DeviceApiException {
        // Logs the whole DTO through its toString at debug level, together with the caller's
        // address.
        logger.debug("Register device type request for {} from: {}, with details: {}", app.getApplicationName(), request.getRemoteAddr(), app);

        ExtDeviceType extDeviceType;
        Collection<ExtDeviceConfigOption> extDeviceConfigOption;
        // Shared SLF4J pattern with one placeholder: the exception passed after the name is logged
        // as a throwable with its stack trace rather than filling a placeholder.
        String errorMsgFormat = "Failed to register device type for {}";
        // Conversion phase: any failure is a caller error, so all three branches give 400. The
        // specific catches must stay ahead of the generic one. Illegal state and argument errors
        // keep their own message, while anything else, such as a NullPointerException when
        // deviceType is absent, gets a generic message.
        try {
            extDeviceType = createExtDeviceType(app);
            extDeviceConfigOption = createExtDeviceConfigOption(app);
        } catch (IllegalStateException ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw createBadRequestException(ApiResponseCode.ILLEGAL_STATE_EXCEPTION, ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw createBadRequestException(ApiResponseCode.ILLEGAL_ARGUMENT_EXCEPTION, ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw createBadRequestException(ApiResponseCode.ERROR, "Incomplete or Wrong Content", ex);
        }
        // Registry phase: only an IllegalArgumentException from addExtDeviceType counts as a bad
        // request. Any other failure is treated as a server fault and returned as 500, carrying
        // the exception's message.
        try {
            registry.addExtDeviceType(extDeviceType, extDeviceConfigOption);
            logger.debug("Device type {} registration successful", app.getApplicationName());
            // The 201 response has no body; nothing about the registered type is echoed back.
            return new ResponseEntity<>(HttpStatus.CREATED);
        } catch (IllegalArgumentException ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw createBadRequestException(ApiResponseCode.ILLEGAL_ARGUMENT_EXCEPTION, ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw new DeviceApiException(HttpStatus.INTERNAL_SERVER_ERROR, ApiResponseCode.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Maps each option DTO to a DeviceConfigOption carrying its key and its copy and propagate
     * flags, keeping list order. When getDeviceConfigOptions returns null, map yields an empty
     * Optional and an empty list is returned, so a request without options still registers.
     * Optional.of throws if app itself is null.
     */
    private Collection<ExtDeviceConfigOption> createExtDeviceConfigOption(DeviceApplicationDto app) {
        List<ExtDeviceConfigOption> configOptions = new ArrayList<>();
        Optional.of(app)
                .map(DeviceApplicationDto::getDeviceConfigOptions)
                .ifPresent(deviceConfigOptionDtos -> configOptions.addAll(deviceConfigOptionDtos.stream()
                        .map(dto -> new DeviceConfigOption(dto.getKey(), dto.isSafeToCopy(), dto.isSafeToPropagate()))
                        .collect(Collectors.toList())));
        return configOptions;
    }

    /**
     * Every type built here is flagged as a printer or MFP and backed by RemoteExtDevice, whatever
     * the request says. Type, display name and config namespace are always passed to the builder,
     * even when null. deviceTypeDto must be non-null, or the getType call throws a
     * NullPointerException that the caller reports as a generic bad request.
     */
    private ExtDeviceType createExtDeviceType(DeviceApplicationDto app) {
        DeviceTypeDto deviceTypeDto = app.getDeviceType();
        ExtDeviceTypeBuilder builder = new ExtDeviceTypeBuilder()
                .setRepresentsPrinterOrMFP(true)
                .setExtDeviceClass(RemoteExtDevice.class)
                .setType(deviceTypeDto.getType())
                .setDisplayName(deviceTypeDto.getDisplayName())
                .setConfigNameSpace(deviceTypeDto.getConfigNameSpace());
        // Each optional field is applied only when its getter returns non-null, because map turns
        // a null result into an empty Optional. An omitted field therefore leaves the builder's
        // own value in place instead of overwriting it with null.
        Optional<DeviceTypeDto> optionalDeviceTypeDto = Optional.of(deviceTypeDto);
        optionalDeviceTypeDto.map(DeviceTypeDto::getLicenseExtraKey).ifPresent(builder::setLicenseExtraKey);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowSelfAssociationWithCard).ifPresent(builder::setAllowSelfAssociationWithCard);
        optionalDeviceTypeDto.map(DeviceTypeDto::getDisplayOnCreateScreen).ifPresent(builder::setDisplayOnCreateScreen);
        optionalDeviceTypeDto.map(DeviceTypeDto::getLimitColorCopies).ifPresent(builder::setLimitColorCopies);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsMaskIdNumber).ifPresent(builder::setSupportsMaskIdNumber);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsConfiguringHpCommonCardReader).ifPresent(builder::setSupportsConfiguringHpCommonCardReader);
        optionalDeviceTypeDto.map(DeviceTypeDto::getNeedsAdminLogin).ifPresent(builder::setNeedsAdminLogin);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsInactivityTimeout).ifPresent(builder::setSupportsInactivityTimeout);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAccountConfirmation).ifPresent(builder::setAccountConfirmation);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowReleaseAll).ifPresent(builder::setAllowReleaseAll);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowUserCreation).ifPresent(builder::setAllowUserCreation);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowOnReleaseErrorSupport).ifPresent(builder::setAllowOnReleaseErrorSupport);
        optionalDeviceTypeDto.map(DeviceTypeDto::getRequiresLicense).ifPresent(builder::setRequiresLicense);
        optionalDeviceTypeDto.map(DeviceTypeDto::getGuestAccessAndUserAuthMix).ifPresent(builder::setGuestAccessAndUserAuthMix);
        optionalDeviceTypeDto.map(DeviceTypeDto::getIntegratedScanningSupport).ifPresent(builder::setIntegratedScanningSupport);
        // Mode names are converted one by one with DeviceAuthMode.valueOf and collected into a
        // set, so a list naming the same mode twice yields one entry. A name that valueOf rejects
        // escapes this method and surfaces as a bad request.
        optionalDeviceTypeDto.map(DeviceTypeDto::getDefaultAuthModes).ifPresent(dtos -> {
            Set<DeviceAuthMode> authModes = dtos.stream().map(DeviceAuthMode::valueOf).collect(Collectors.toSet());
            builder.setDefaultAuthModes(authModes);
        });
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportedAuthModes).ifPresent(dtos -> {
            Set<DeviceAuthMode> authModes = dtos.stream().map(DeviceAuthMode::valueOf).collect(Collectors.toSet());
            builder.setSupportedAuthModes(authModes);
        });
        // Function values are resolved through ExtDeviceFunction.getEnum and deduplicated into a
        // set in the same way as the auth modes.
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportedFunctions).ifPresent(supportedFunctionDtos -> {
            Set<ExtDeviceFunction> supportedFunctions = supportedFunctionDtos.stream()
                    .map(ExtDeviceFunction::getEnum)
                    .collect(Collectors.toSet());
            builder.setSupportedFunctions(supportedFunctions);
        });
        // create runs after all setters. Anything it throws reaches the caller's conversion
        // catches and becomes a 400.
        return builder.create();
    }

    /**
     * Used for caller errors only; the original exception is kept as the cause.
     */
    private DeviceApiException createBadRequestException(ApiResponseCode code, String message, Exception ex) {
        return new DeviceApiException(HttpStatus.BAD_REQUEST, code, message, ex);
    }
}
