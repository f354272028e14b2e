/*
 * Maps the numeric card-type codes to constants through an immutable index built once when the
 * class loads; each constant holds its code, 0 to 12, and Reserved takes 255. Both valueOf
 * overloads fall back to Unknown: a null Short becomes Unknown's code 0, and an unlisted code such
 * as 200 also returns Unknown.
 */
package com.brarorex.device.web.konica.enums;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.brarorex.device.web.konica.OpenAPIConstants;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Card types (bytes) for minolta openAPI
 */
public enum KMCardType implements OpenAPIConstants.NumericKeyedEnum {
    Unknown(0),
    TypeA(1),
    Mifare(2),
    LEGIC(3),
    FeliCa_IDm(4),
    FeliCa_SSFC(5),
    FeliCa_FCF_General(6),
    Felica_FCF_Camps(7),
    HID_Prox(8),
    HID_IClass(9),
    Contact_Card_CAC(10),
    Contact_Card_PIV(11),
    Felica_Private_Card(12),
    Reserved;

    /**
     * uniqueIndex throws on duplicate keys, so the codes must stay distinct.
     */
    private static final Map<Integer, KMCardType> _lookup = ImmutableMap.copyOf(Maps.uniqueIndex(EnumSet.allOf(KMCardType.class),
            OpenAPIConstants.KEYED_ENUM_EXTRACTOR::apply));
    private final int _type;

    KMCardType() {
        _type = 255;
    }


    KMCardType(int type) {
        this._type = type;
    }

    public static KMCardType valueOf(final int type) {
        return _lookup.getOrDefault(type, Unknown);
    }

    public static KMCardType valueOf(@Nullable final Short cardType) {
        return KMCardType.valueOf(Optional.ofNullable(cardType).orElse((short) Unknown.getNumericKey()).intValue());
    }

    @Override
    public int getNumericKey() {
        return _type;
    }
}
