/*
 * Checks a setting by exact constant name; any value other than "ENABLED" or "DISABLED", or null,
 * makes valueOf throw.
 */
package com.brarorex.device.web.konica.enums;

public enum PromptForNewDocEnum {
    ENABLED,
    DISABLED;

    public static String getMappingKey() {
        return "prompt-for-new-doc";
    }

    public static boolean isPromptForNewDocEnabled(String value) {
        PromptForNewDocEnum mode = PromptForNewDocEnum.valueOf(value);
        return PromptForNewDocEnum.ENABLED.equals(mode);
    }
}
