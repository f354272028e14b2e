/*
 * Spring formatter for PaperSizeEnum that implements Formatter directly instead of extending
 * LocalizedEnumFormatter: parse looks text up with getEnum and print returns getDisplayName, so
 * neither direction depends on the locale.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Locale;

import org.springframework.format.Formatter;

public class PaperSizeEnumFormatter implements Formatter<PaperSizeEnum> {

    public PaperSizeEnum parse(String text, Locale locale) {
        return PaperSizeEnum.getEnum(text);
    }

    public String print(PaperSizeEnum paperSize, Locale locale) {
        return paperSize.getDisplayName();
    }

}
