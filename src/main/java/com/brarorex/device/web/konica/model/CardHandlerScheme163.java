/*
 * Decodes card bytes by choosing a force mode, then either a fixed base-class decoder or automatic
 * selection by reader manufacturer and product. The mode comes from device config and becomes
 * RAW_HEX for unknown card types. Products whose name contains "keyboard" are reset to DEFAULT
 * with keyboard emulation. In default mode keyboard readers use regex extraction and all others go
 * through decodeAuto.
 */
package com.brarorex.device.web.konica.model;

import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.CardReaderManufacturer;
import com.brarorex.device.web.konica.enums.DecodeForceMode;
import com.brarorex.device.web.konica.enums.KMCardReaderProduct;
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.server.lang.cardreader.CardReaderMode;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardHandlerScheme163 extends CardHandler {

    private static final Logger logger = LoggerFactory.getLogger(CardHandlerScheme163.class);

    public CardHandlerScheme163(DeviceSessionImpl deviceSession, final int cardType, final String manufacturer, final String product) {
        super(deviceSession, cardType, manufacturer, product);
    }

    @Override
    public String decodeCard(final byte[] data) throws ServiceException {
        Preconditions.checkArgument(!ArrayUtils.isEmpty(data), "No card data to decode");
        // Reset on every call because the field persists on the handler between decodes.
        cardReaderMode = CardReaderMode.RAW;

        String deviceDisplayName = deviceSession.getDisplayName();

        if (logger.isDebugEnabled()) {
            String hexData = hexString(data);
            logger.debug("{}Card authentication details: Manufacturer: {} Product: {} Card Type: {} ({}) Data Raw (Hex): '{}'", deviceDisplayName, manufacturer, product, type.getNumericKey(), type, hexData);
        }

        // Missing config defaults to "DEFAULT", and unrecognised names also map to DEFAULT.
        decodeForceMode = Enums
                .getIfPresent(DecodeForceMode.class, deviceSession.getDeviceConfigString("ext-device.konica-minolta.card-decoder-force-mode", "DEFAULT"))
                .or(DecodeForceMode.DEFAULT);

        // Unknown card type: fall back to raw hex decoding
        if (type == KMCardType.Unknown) {
            logger.debug("{}Unknown card type, fall-back to raw decoding...", deviceDisplayName);
            decodeForceMode = DecodeForceMode.RAW_HEX;
        }

        // Keyboard emulator readers always use the default mode and skip the automatic decoding
        if (!Strings.isNullOrEmpty(product) && product.toLowerCase().contains("keyboard")) {
            // This check runs after the unknown-type check, so a keyboard product overrides
            // RAW_HEX and an unknown card type on a keyboard reader still goes to regex
            // extraction.
            logger.debug("{}Card reader is keyboard emulator mode, forceMode is Default...", deviceDisplayName);
            decodeForceMode = DecodeForceMode.DEFAULT;
            cardReaderMode = CardReaderMode.KEYBOARD_EMULATION;
        }

        logger.debug("{}Card decode mode: {}", deviceDisplayName, decodeForceMode);
        String cardNumber;

        // Forced AU201 and HID_PROX skip the manufacturer, product and card-type checks done in
        // decodeAuto; this scheme has no FeliCa IDm path.
        switch (decodeForceMode) {
            case AU201: {
                cardNumber = decodeKM(data);
                break;
            }

            case RAW_HEX: {
                cardNumber = decodeRawHex(data);
                break;
            }

            case HID_PROX: {
                cardNumber = decodeHidProx(data);
                break;
            }

            default: {

                // Keyboard emulator data is extracted by regex and yields null if nothing matches
                if (cardReaderMode == CardReaderMode.KEYBOARD_EMULATION) {
                    cardNumber = extractCardData(data);
                } else {
                    cardNumber = decodeAuto(data);
                }
                break;
            }
        }

        return cardNumber;
    }

    /**
     * Constants sit on the left of equals, so a null manufacturer or product just falls through to
     * the generic decode. SAXA with a comma, or an HID Global OMNIKEY 5427 CK reader, gets the KM
     * number. An OMNIKEY CardMan reader must report HID_Prox or ServiceException is thrown.
     */
    private String decodeAuto(byte[] data) throws ServiceException {
        if (CardReaderManufacturer.SAXA_COMMA_INC.getType().equals(manufacturer) ||
                (CardReaderManufacturer.HID_GLOBAL.getType().equals(manufacturer) &&
                        KMCardReaderProduct.OMNIKEY_5427_CK.getType().equals(product)
                )) {
            return decodeKM(data);
        } else if (CardReaderManufacturer.OMNIKEY.getType().equals(manufacturer) &&
                KMCardReaderProduct.CARD_MAN.getType().equals(product)) {

            if (type != KMCardType.HID_Prox) {
                throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card type: " + type);
            } else {
                return decodeHidProx(data);
            }

        } else {

            // SAXA with a period is a different string from the comma form and only gets a log
            // line before the generic decode.
            if (CardReaderManufacturer.SAXA_PERIOD_INC.getType().equals(manufacturer)) {
                logger.debug("{}AU201 decoded as generic for backwards compatibility", deviceSession.getDisplayName());
            }

            // Drop through to decode as a "generic" scheme
            return decodeGeneric(data, data.length);
        }
    }
}
