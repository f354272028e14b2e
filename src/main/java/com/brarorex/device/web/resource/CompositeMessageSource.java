/*
 * Resolves message codes by first asking the message source of the device module whose URIs cover
 * the current request. It falls back to one common message source when no module matches or when
 * the module source yields nothing. The constructor builds one source per DeviceMessagesPackage
 * through the factory, keyed by the package instance, plus the common one for MessagesPackage.
 * Every lookup reads the request URI, so the injected request must be the one currently being
 * served.
 */
package com.brarorex.device.web.resource;

import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.ModuleRegistry;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

/**
 * A MessageSource that aggregates the various common and device-specific messages source into one (the device-specific messages are tried first, the common messages are the fallback).
 */
@Component("messageSource")
public class CompositeMessageSource implements MessageSource {

    private final HttpServletRequest request;
    
    private final MessageSource commonMessageSource;
    
    private final Map<DeviceMessagesPackage, MessageSource> deviceMessageSources;

    private final ModuleRegistry moduleRegistry;

    @Autowired
    public CompositeMessageSource(final Set<DeviceMessagesPackage> sources, final ModuleRegistry registry, final MessageSourceFactory factory,
            final HttpServletRequest request) {
        this.moduleRegistry = registry;
        this.request = request;
        this.commonMessageSource = factory.createMessageSource(MessagesPackage.class);
        // A null set leaves the map null, which getDeviceMessageSource treats as having no device
        // sources; otherwise the factory receives each package's class.
        this.deviceMessageSources = sources == null ? null : sources.stream().collect(Collectors.toConcurrentMap(s -> s, s -> factory.createMessageSource(s.getClass())));
    }

    /**
     * Returns the source of the first package that the registry reports as handling the request
     * URI. A concurrent map has no fixed iteration order, so if several packages match, which one
     * wins is not defined.
     */
    private Optional<MessageSource> getDeviceMessageSource() {
        return deviceMessageSources == null ? Optional.empty() :
                deviceMessageSources.entrySet().stream()
                        .filter(e -> moduleRegistry.isHandlingUri(e.getKey(), request.getRequestURI()))
                        .map(Map.Entry::getValue)
                        .findFirst();
    }

    @Override
    public String getMessage(final String code, final Object[] args, final String defaultMessage, final Locale locale) {
        Optional<MessageSource> deviceMessageSource = getDeviceMessageSource();
        // A device result equal to defaultMessage counts as not found, so the common source is
        // asked with the same default. A null device result also empties the Optional and falls
        // back.
        return deviceMessageSource
                .map(s -> s.getMessage(code, args, defaultMessage, locale))
                .filter(m -> !m.equals(defaultMessage))
                .orElseGet(() -> commonMessageSource.getMessage(code, args, defaultMessage, locale));
    }

    @Override
    public String getMessage(final String code, final Object[] args, final Locale locale) {
        Optional<MessageSource> deviceMessageSource = getDeviceMessageSource();
        // Only NoSuchMessageException from the device source leads to the fallback. The common
        // source then either resolves the code or throws its own NoSuchMessageException to the
        // caller.
        if (deviceMessageSource.isPresent()) {
            try {
                return deviceMessageSource.get().getMessage(code, args, locale);
            } catch (NoSuchMessageException e) {
                // fall back to common messages
            }
        }
        return commonMessageSource.getMessage(code, args, locale);
    }

    @Override
    public String getMessage(final MessageSourceResolvable resolvable, final Locale locale) {
        // Same fallback rule as the code-based lookup, applied to a resolvable that may carry
        // several codes and its own default.
        Optional<MessageSource> deviceMessageSource = getDeviceMessageSource();
        if (deviceMessageSource.isPresent()) {
            try {
                return deviceMessageSource.get().getMessage(resolvable, locale);
            } catch (NoSuchMessageException e) {
                // fall back to common messages
            }
        }
        return commonMessageSource.getMessage(resolvable, locale);
    }
}
