/*
 * Maps manufacturer strings to constants by exact, case-sensitive match and falls back to UNKNOWN
 * for anything else; SAXA is listed with both a comma and a period spelling because the match is
 * exact.
 */
package com.brarorex.device.web.konica.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Card Reader Manufacturers lookup
 *
 */
public enum CardReaderManufacturer {
    SAXA_COMMA_INC("SAXA,Inc."),
    SAXA_PERIOD_INC("SAXA.Inc."),
    HID_GLOBAL("HID Global"),
    OMNIKEY("OMNIKEY"),
    UNKNOWN("UNKNOWN");

    /**
     * toMap throws on duplicate keys during class loading, so each string must stay unique.
     */
    private static final Map<String, CardReaderManufacturer> LOOKUP = Arrays.stream(CardReaderManufacturer.values())
            .collect(Collectors.toMap(CardReaderManufacturer::getType, Function.identity()));

    private final String type;

    CardReaderManufacturer(final String type) {
        this.type = type;
    }

    public static CardReaderManufacturer getEnum(final String type) {
        return LOOKUP.getOrDefault(type, UNKNOWN);
    }

    public String getType() {
        return type;
    }
}
