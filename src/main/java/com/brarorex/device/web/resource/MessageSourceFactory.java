/*
 * Builds a MessageSource for the "messages" bundle in the package of a given class. Under the dev
 * profile, the source is reloadable: it looks in each directory taken from a system property
 * before the classpath and re-reads files. Otherwise it is a plain ResourceBundle source on the
 * classpath. Both kinds turn off fallback to the system locale.
 */
package com.brarorex.device.web.resource;

import com.brarorex.device.web.config.ResourceConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class MessageSourceFactory {
  private final ResourceConfig resourceConfig;
  private static final String FILE_PREFIX = "file:";
  private static final String MESSAGE_FILE_NAME = "messages";

  @Autowired
  public MessageSourceFactory(final ResourceConfig resourceConfig) {
    this.resourceConfig = resourceConfig;
  }

  public MessageSource createMessageSource(final Class<?> messagesClass) {
    if (resourceConfig.isDevProfile()) {
      return createReloadableResourceBundleMessageSource(
          getResourceBundlePath(messagesClass, "/")
      );
    } else {
      return createResourceBundleMessageSource(
          getResourceBundlePath(messagesClass, ".")
      );
    }
  }

  private String getResourceBundlePath(final Class<?> clazz, final String delimiter) {
    final String bundleName = clazz.getPackage().getName() + "." + MESSAGE_FILE_NAME;
    // A class in package com.a.b gives "com/a/b/messages" for "/" and "com.a.b.messages" for "."
    // because the reloadable source wants a resource path and ResourceBundle wants a dotted base
    // name.
    return delimiter.equals("/") ?  bundleName.replace(".", "/") : bundleName;
  }

  private MessageSource createReloadableResourceBundleMessageSource(final String path) {
    final List<String> baseNamesFromSysProp = resourceConfig.resourceDirsFromSystemProperty()
        .stream()
        .map(dir -> FILE_PREFIX + dir + "/" + path)
        .toList();
    final List<String> baseNames = new ArrayList<>(baseNamesFromSysProp);
    // The classpath entry is added last because basenames are searched in order, so files in the
    // external directories win.
    baseNames.add("classpath:" + path);

    ReloadableResourceBundleMessageSource messageSource =
        new ReloadableResourceBundleMessageSource();
    messageSource.setBasenames(baseNames.toArray(new String[0]));
    // A locale with no bundle of its own resolves to the base messages file rather than the JVM's
    // default locale.
    messageSource.setFallbackToSystemLocale(false);
    // Cached files are re-checked after 2 seconds, so edits show up without a restart.
    messageSource.setCacheSeconds(2);
    return messageSource;
  }

  private MessageSource createResourceBundleMessageSource(final String path) {
    ResourceBundleMessageSource messageSource =
        new ResourceBundleMessageSource();
    messageSource.setBasename(path);
    messageSource.setFallbackToSystemLocale(false);
    return messageSource;
  }
}
