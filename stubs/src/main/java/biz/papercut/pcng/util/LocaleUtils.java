/* Stands in for the host application server: locale codes as the host writes them ("en", "en_US", "pt-BR"). */
package biz.papercut.pcng.util;

import java.util.Locale;

import javax.annotation.Nullable;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** The locale a code names, or null when the code is blank or names no language. */
    @Nullable
    public static Locale getLocaleFromString(@Nullable String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        Locale locale = Locale.forLanguageTag(code.trim().replace('_', '-'));
        return locale.getLanguage().isEmpty() ? null : locale;
    }

    /** The text in upper case by the US locale's rules (whatever the server's locale); null stays null. */
    @Nullable
    public static String upperCaseUSLocale(@Nullable String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }
}
