/*
 * Registers a new remote device type sent as JSON to POST /v2/device-types/register, active only
 * under the applicationServer Spring profile. The handler first turns the request into an
 * ExtDeviceType and a list of config options, then adds both to the device type registry and
 * replies 201 Created with no body. Building and registering are caught separately. Any failure
 * while building becomes a 400 whose response code matches the exception type. A registry failure
 * is a 400 only for IllegalArgumentException and a 500 for anything else. Every failure is logged
 * with its stack trace before being rethrown.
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
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("applicationServer")
@RestController
@RequestMapping(path = "/v2/device-types", produces = "application/json")
@MediaTypeVersion
public class RegisterDeviceTypeController {

    private static final Logger logger = LoggerFactory.getLogger(RegisterDeviceTypeController.class);

    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public RegisterDeviceTypeController(final ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    @SuppressWarnings("rawtypes")
    @PostMapping(path = {"/register"})
    public ResponseEntity registerDeviceType(
        @Valid @RequestBody final DeviceApplicationDto app,
        final HttpServletRequest request
    ) throws DeviceApiException {
        // Logs the caller's remote address and the whole request object at debug level, before any
        // checks run.
        logger.debug("Register device type request for {} from: {}, with details: {}", app.getApplicationName(), request.getRemoteAddr(), app);

        // SLF4J placeholder text; passing the exception as the extra last argument makes the
        // logger print its stack trace after the filled-in name.
        String errorMsgFormat = "Failed to register device type for {}";

        final ExtDeviceType extDeviceType;
        final Collection<ExtDeviceConfigOption> extDeviceConfigOption;
        // Both objects are built before the registry is touched, so a malformed request never
        // reaches it. The two specific catches must come before Exception; their messages go back
        // to the client, while any other error, such as a NullPointerException when the request
        // has no deviceType, gets the fixed message below.
        try {
            extDeviceType = this.createExtDeviceType(app);
            extDeviceConfigOption = this.createExtDeviceConfigOption(app);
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

        // Reached only when both objects were built; an IllegalArgumentException from the registry
        // counts as bad input, any other exception as a server fault.
        try {
            registry.addExtDeviceType(extDeviceType, extDeviceConfigOption);
            logger.debug("Device type {} registration successful", app.getApplicationName());
            return new ResponseEntity(HttpStatus.CREATED);
        } catch (IllegalArgumentException ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw createBadRequestException(ApiResponseCode.ILLEGAL_ARGUMENT_EXCEPTION, ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error(errorMsgFormat, app.getApplicationName(), ex);
            throw new DeviceApiException(HttpStatus.INTERNAL_SERVER_ERROR, ApiResponseCode.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Maps each config option DTO to a DeviceConfigOption with its key and its copy and propagate
     * flags, in request order, keeping duplicates. A null option list yields an empty list, not
     * null.
     */
    private Collection<ExtDeviceConfigOption> createExtDeviceConfigOption(final DeviceApplicationDto app) {
        final List<ExtDeviceConfigOption> configOptions = new ArrayList<>();
        Optional.of(app)
            .map(DeviceApplicationDto::getDeviceConfigOptions)
            .ifPresent(deviceConfigOptionDtos -> {
                configOptions.addAll(deviceConfigOptionDtos.stream()
                    .map(dto -> new DeviceConfigOption(dto.getKey(), dto.isSafeToCopy(), dto.isSafeToPropagate()))
                    .collect(Collectors.toList()));
            });
        return configOptions;
    }

    /**
     * Builds the device type with two fixed settings: it always represents a printer or MFP and is
     * backed by RemoteExtDevice. Type, display name and config namespace are copied as given. Each
     * later optional field is set only when the request carries a non-null value, so omitted
     * fields keep whatever the builder already holds. Any exception thrown here, including from
     * create(), lands in the first set of catch blocks in registerDeviceType.
     */
    private ExtDeviceType createExtDeviceType(final DeviceApplicationDto app) {
        final DeviceTypeDto deviceTypeDto = app.getDeviceType();

        final ExtDeviceTypeBuilder builder = new ExtDeviceTypeBuilder()
            .setRepresentsPrinterOrMFP(true)
            .setExtDeviceClass(RemoteExtDevice.class)
            .setType(deviceTypeDto.getType())
            .setDisplayName(deviceTypeDto.getDisplayName())
            .setConfigNameSpace(deviceTypeDto.getConfigNameSpace());

        // Optional.of would throw on a null deviceTypeDto, but getType above has already failed in
        // that case; each map below skips its setter when the getter returns null.
        final Optional<DeviceTypeDto> optionalDeviceTypeDto = Optional.of(deviceTypeDto);
        optionalDeviceTypeDto.map(DeviceTypeDto::getLicenseExtraKey).ifPresent(builder::setLicenseExtraKey);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowSelfAssociationWithCard).ifPresent(builder::setAllowSelfAssociationWithCard);
        optionalDeviceTypeDto.map(DeviceTypeDto::getLimitColorCopies).ifPresent(builder::setLimitColorCopies);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsMaskIdNumber).ifPresent(builder::setSupportsMaskIdNumber);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsConfiguringHpCommonCardReader).ifPresent(builder::setSupportsConfiguringHpCommonCardReader);
        optionalDeviceTypeDto.map(DeviceTypeDto::getNeedsAdminLogin).ifPresent(builder::setNeedsAdminLogin);
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportsInactivityTimeout).ifPresent(builder::setSupportsInactivityTimeout);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAccountConfirmation).ifPresent(builder::setAccountConfirmation);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowReleaseAll).ifPresent(builder::setAllowReleaseAll);
        optionalDeviceTypeDto.map(DeviceTypeDto::getAllowOnReleaseErrorSupport).ifPresent(builder::setAllowOnReleaseErrorSupport);
        optionalDeviceTypeDto.map(DeviceTypeDto::getRequiresLicense).ifPresent(builder::setRequiresLicense);
        optionalDeviceTypeDto.map(DeviceTypeDto::getGuestAccessAndUserAuthMix).ifPresent(builder::setGuestAccessAndUserAuthMix);
        optionalDeviceTypeDto.map(DeviceTypeDto::getIntegratedScanningSupport).ifPresent(builder::setIntegratedScanningSupport);

        // Always runs. Creation options start from a new builder with no options, and each flag is
        // applied only when the request sends it.
        optionalDeviceTypeDto.ifPresent(dto -> {
                final DeviceCreationOptions.DeviceCreationOptionsBuilder optionsBuilder =
                    new DeviceCreationOptions.DeviceCreationOptionsBuilder();
                if (dto.getDisplayOnCreateScreen() != null) {
                    optionsBuilder.setDisplayOnDeviceCreateScreen(dto.getDisplayOnCreateScreen());
                }
                if (dto.getAllowUserCreation() != null) {
                    optionsBuilder.setAllowSingleDeviceCreation(dto.getAllowUserCreation());
                }
                builder.setDeviceCreationOptions(optionsBuilder.build());
            }
        );

        // Names must match DeviceAuthMode constants exactly: an unknown name makes valueOf throw
        // IllegalArgumentException, which becomes a 400 carrying that message. A null entry throws
        // NullPointerException and gets the generic error. Repeated names collapse into one set
        // entry.
        optionalDeviceTypeDto.map(DeviceTypeDto::getDefaultAuthModes).ifPresent(dtos -> {
            final Set<DeviceAuthMode> authModes =
                dtos.stream().map(DeviceAuthMode::valueOf).collect(Collectors.toSet());
            builder.setDefaultAuthModes(authModes);
        });

        // Same name rules as the default modes; the two sets are not checked against each other
        // here.
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportedAuthModes).ifPresent(dtos -> {
            final Set<DeviceAuthMode> authModes = dtos.stream()
                .map(DeviceAuthMode::valueOf).collect(Collectors.toSet());
            builder.setSupportedAuthModes(authModes);
        });

        // Each function string goes through ExtDeviceFunction.getEnum, and the set drops repeated
        // results.
        optionalDeviceTypeDto.map(DeviceTypeDto::getSupportedFunctions).ifPresent(supportedFunctionDtos -> {
            final Set<ExtDeviceFunction> supportedFunctions =
                supportedFunctionDtos.stream()
                    .map(ExtDeviceFunction::getEnum).collect(Collectors.toSet());
            builder.setSupportedFunctions(supportedFunctions);
        });

        return builder.create();
    }

    /**
     * Returns rather than throws, so callers write throw createBadRequestException(...) and the
     * compiler knows each catch block ends there; without that, extDeviceType and
     * extDeviceConfigOption would not count as assigned after the first try.
     */
    private DeviceApiException createBadRequestException(final ApiResponseCode code, final String message,
        final Exception ex) {
        return new DeviceApiException(HttpStatus.BAD_REQUEST, code, message, ex);
    }

}
