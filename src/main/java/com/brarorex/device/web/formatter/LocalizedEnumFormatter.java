/*
 * Shared base for Spring formatters of LocalizedEnum types: print shows the value's name in the
 * requested locale, leaving parse to each subclass.
 */
package com.brarorex.device.web.formatter;

import biz.papercut.pcng.util.LocalizedEnum;

import java.util.Locale;

import org.springframework.format.Formatter;

public abstract class LocalizedEnumFormatter<T extends LocalizedEnum> implements Formatter<T> {

    public String print(final T object, final Locale locale) { return object.getLocalizedName(locale); }

}
