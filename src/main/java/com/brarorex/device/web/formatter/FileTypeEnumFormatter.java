/*
 * Spring formatter for FileTypeEnum; text is parsed with getEnum, ignoring the locale, while
 * printing is inherited.
 */
package com.brarorex.device.web.formatter;

import com.brarorex.server.lang.scan.FileTypeEnum;

import java.util.Locale;

public class FileTypeEnumFormatter extends LocalizedEnumFormatter<FileTypeEnum> {
    
    public FileTypeEnum parse(String text, Locale locale) {
        return FileTypeEnum.getEnum(text);
    }

}
