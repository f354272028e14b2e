/*
 * Spring formatter for DPIEnum; parse maps text through getEnum, ignoring the locale, and print is
 * inherited.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.scan.DPIEnum;

import java.util.Locale;

public class DpiEnumFormatter extends LocalizedEnumFormatter<DPIEnum> {

    public DPIEnum parse(String text, Locale locale) { return DPIEnum.getEnum(text); }

}
