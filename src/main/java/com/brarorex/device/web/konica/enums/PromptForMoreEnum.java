/*
 * Names the prompt-for-more setting key and parses a stored value, where any name but ENABLED or
 * DISABLED makes valueOf throw.
 */
package com.brarorex.device.web.konica.enums;

public enum PromptForMoreEnum {

    ENABLED,
    DISABLED;

    public static String getMappingKey() {
        return "prompt-for-more";
    }

    public static boolean isPromptForMoreEnabled(String value) {
        PromptForMoreEnum mode = PromptForMoreEnum.valueOf(value);
        return ENABLED.equals(mode);
    }
}
