/*
 * Stands in for the host application server: its message lookup. The messages of a class are the
 * bundle "messages" in the class's package (as MessageSourceFactory finds them); arguments fill
 * {0}, {1}, ... A key the bundle lacks comes back as the key itself.
 */
package biz.papercut.pcng.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.web.util.HtmlUtils;

public final class Messages {

    private static final String BUNDLE_NAME = "messages";

    private Messages() {
    }

    public static String getString(Class<?> messagesClass, String key, String... args) {
        return getString(messagesClass, Locale.getDefault(), key, args);
    }

    public static String getString(Class<?> messagesClass, Locale locale, String key, String... args) {
        String pattern;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(
                    messagesClass.getPackageName() + "." + BUNDLE_NAME,
                    locale == null ? Locale.getDefault() : locale, messagesClass.getClassLoader(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
    }

    /** The message with HTML's special characters escaped. */
    public static String getHtmlString(Class<?> messagesClass, Locale locale, String key, String... args) {
        return HtmlUtils.htmlEscape(getString(messagesClass, locale, key, args));
    }
}
