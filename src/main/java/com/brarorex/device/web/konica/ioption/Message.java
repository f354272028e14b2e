package com.brarorex.device.web.konica.ioption;

import com.google.common.base.MoreObjects;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.Messages;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Class for retrieving translated messages.
 */
public final class Message {
    /**
     * Call getString(key, lang) and escape the text for HTML and replace the new lines with breaks.
     *
     * @param key  the key of the string to fetch.
     * @param lang the language to use. May be null.
     * @param args the arguments for the message. May be null.
     * @return the HTML safe message.
     */
    public static String getHtmlString(String key, String lang, @Nullable String[] args) {
        // Escaping runs before the newline swap, so the inserted break tags are not escaped.
        return StringEscapeUtils.escapeHtml(getString(key, lang, args)).replace("\n", "<br/>");
    }

    /**
     * The same as calling {@link #getString(String, Locale, String...)} with the String version of the locale.
     * If lang is null then the default locale is used.
     *
     * @param key  the key of the string to fetch.
     * @param lang the language to use. May be null.
     * @param args the arguments for the message. May be null.
     * @return  the String.
     */
    public static String getString(String key, String lang, @Nullable String... args) {
        // A null lang gives a null locale, which falls back to the JVM default. A malformed lang
        // throws instead of falling back.
        return getString(key, MoreObjects.firstNonNull(LocaleUtils.toLocale(lang), Locale.getDefault()), args);
    }

    public static String getString(String key, Locale locale, @Nullable String... args) {
        return Messages.getString(Constants.MESSAGES_CLASS, locale, key, args);
    }
}
