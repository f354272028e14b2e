/*
 * Maps product name strings to constants through a lookup built once from each constant's string,
 * with exact, case-sensitive matching; getEnum returns UNKNOWN for anything else, so "OMNIKEY
 * 5427CK" matches but "Omnikey 5427CK" does not.
 */
package com.brarorex.device.web.konica.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum KMCardReaderProduct {
    OMNIKEY_5427_CK("OMNIKEY 5427CK"),
    HR330CS("HR330CS"),
    CARD_MAN("CardMan"),
    UNKNOWN("UNKNOWN");

    private static final Map<String, KMCardReaderProduct> LOOKUP = Arrays.stream(KMCardReaderProduct.values())
            .collect(Collectors.toMap(KMCardReaderProduct::getType, Function.identity()));

    private final String type;

    KMCardReaderProduct(final String type) {
        this.type = type;
    }

    public static KMCardReaderProduct getEnum(final String type) {
        return LOOKUP.getOrDefault(type, UNKNOWN);
    }

    public String getType() {
        return type;
    }
}
