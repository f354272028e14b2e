/*
 * Parses a setting by exact constant name: "ENABLED" gives true, "DISABLED" false, and any other
 * string makes valueOf throw.
 */
package com.brarorex.device.web.konica.enums;

public enum PromptForMorePagesEnum {
    ENABLED,
    DISABLED;

    public static String getMappingKey() {
        return "prompt-for-more-pages";
    }

    public static boolean isPromptForMorePagesEnabled(String value) {
        PromptForMorePagesEnum mode = PromptForMorePagesEnum.valueOf(value);
        return PromptForMorePagesEnum.ENABLED.equals(mode);
    }
}
