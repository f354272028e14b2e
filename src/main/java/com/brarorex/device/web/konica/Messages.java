/*
 * Static pass-throughs: each method sends its class, optional locale, property key and varargs
 * unchanged to the same-named method of `biz.papercut.pcng.util.Messages`, so code in this package
 * can look up message text under a short package-local name.
 */
package com.brarorex.device.web.konica;

import java.util.Locale;

import javax.annotation.Nullable;

/** Helper methods relating to referencing external messages */
public class Messages {

  public static String getHtmlString(
      Class<?> clazz, Locale locale, String propertyKey, @Nullable String... args) {
    return biz.papercut.pcng.util.Messages.getHtmlString(clazz, locale, propertyKey, args);
  }

  public static String getString(
      Class<?> clazz, @Nullable Locale locale, String propertyKey, @Nullable String... args) {
    return biz.papercut.pcng.util.Messages.getString(clazz, locale, propertyKey, args);
  }

  /**
   * Overload without a locale argument; the utility method picks the locale.
   */
  public static String getString(Class<?> clazz, String propertyKey, @Nullable String... args) {
    return biz.papercut.pcng.util.Messages.getString(clazz, propertyKey, args);
  }
}
