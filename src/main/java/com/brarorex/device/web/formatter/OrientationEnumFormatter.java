/*
 * Spring formatter for OrientationEnum: parse resolves text through getEnum without using the
 * locale, and print is the inherited localized name.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.scan.OrientationEnum;

import java.util.Locale;

public class OrientationEnumFormatter extends LocalizedEnumFormatter<OrientationEnum> {

    public OrientationEnum parse(String text, Locale locale) {
        return OrientationEnum.getEnum(text);
    }

}
