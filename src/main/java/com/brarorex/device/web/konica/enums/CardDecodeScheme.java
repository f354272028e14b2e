/*
 * Maps scheme strings such as "15.2" to constants through a lookup built once from each constant's
 * string; getEnum returns DEFAULT for any string not in it.
 */
package com.brarorex.device.web.konica.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Card Decoding Scheme config
 *
 */
public enum CardDecodeScheme {
    SCHEME_15_2("15.2"),
    SCHEME_16_3("16.3"),
    DEFAULT("DEFAULT");

    /**
     * toMap throws on duplicate keys during class loading, so the strings must stay unique.
     */
    private static final Map<String, CardDecodeScheme> LOOKUP = Arrays.stream(CardDecodeScheme.values())
            .collect(Collectors.toMap(CardDecodeScheme::getType, Function.identity()));

    private final String type;

    CardDecodeScheme(final String type) {
        this.type = type;
    }

    public static CardDecodeScheme getEnum(final String type) {
        return LOOKUP.getOrDefault(type, DEFAULT);
    }

    public String getType() {
        return type;
    }
}
