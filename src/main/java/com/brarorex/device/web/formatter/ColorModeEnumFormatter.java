/*
 * Spring formatter for ColorModeEnum: parse looks the text up with getEnum, ignoring the locale;
 * print is inherited.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.scan.ColorModeEnum;

import java.util.Locale;

public class ColorModeEnumFormatter extends LocalizedEnumFormatter<ColorModeEnum> {

    public ColorModeEnum parse(String text, Locale locale) { return ColorModeEnum.getEnum(text); }

}
