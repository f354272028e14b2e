package com.brarorex.device.web.resource;

import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.server.lang.service.ServiceException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The resolvers are asked on each request whose session holds no locale set through setLocale. Their
 * answer is not stored, so a locale chosen on the device applies to the next page of the session.
 */
@Component
public class ExtensibleSessionLocaleResolver extends SessionLocaleResolver {

  private static final Logger logger
      = LoggerFactory.getLogger(ExtensibleSessionLocaleResolver.class);

  private final Set<DeviceLocaleResolver> resolvers;
  private final ModuleRegistry moduleRegistry;

  @Autowired
  public ExtensibleSessionLocaleResolver(
      final Set<DeviceLocaleResolver> resolvers, final ModuleRegistry moduleRegistry) {
    this.resolvers = resolvers;
    this.moduleRegistry = moduleRegistry;
    setDefaultLocaleFunction(this::determineDefaultLocale);
  }

  /**
   * Only resolvers whose module handles this request URI are asked, and the first non-null locale
   * wins. A Set has no defined order, so if two resolvers match the same URI, either one may win.
   */
  @Override
  protected Locale determineDefaultLocale(final HttpServletRequest request) {

    Optional<Locale> resolvedLocale =
        resolvers == null ? Optional.empty() : resolvers.stream().filter(
            r -> moduleRegistry.isHandlingUri(r, request.getRequestURI())
        ).map(r -> {
              // A ServiceException counts as "no answer", so the next resolver or the default
              // locale is tried instead of failing the request.
              try {
                return r.resolveLocale(request);
              } catch (ServiceException e) {
                logger.debug("Error retrieving device config. {}", e.getMessage());
                return null;
              }
            }
        ).filter(Objects::nonNull).findFirst();

    // Falls back to the request's locale when no module resolver produced a locale.
    return resolvedLocale.orElseGet(request::getLocale);
  }
}
