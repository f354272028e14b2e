/*
 * Spring formatter for DuplexModeEnum: parse resolves text via getEnum regardless of locale, and
 * print uses the inherited localized name.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.util.Locale;

public class DuplexModeEnumFormatter extends LocalizedEnumFormatter<DuplexModeEnum> {

    public DuplexModeEnum parse(String text, Locale locale) {
        return DuplexModeEnum.getEnum(text);
    }

}
