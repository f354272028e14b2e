/*
 * Decodes card bytes in two steps. The configured force mode, adjusted for unknown card types and
 * keyboard products, is mapped to a CardDecodeMode, and that mode picks one base-class decoder.
 * DEFAULT defers to mapDecodeMode, which reads cardReaderMode, manufacturer and product. SAXA and
 * HID Global OMNIKEY 5427 CK readers decode FeliCa IDm cards as the first 8 bytes in hex.
 */
package com.brarorex.device.web.konica.model;

import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.CardDecodeMode;
import com.brarorex.device.web.konica.enums.CardReaderManufacturer;
import com.brarorex.device.web.konica.enums.DecodeForceMode;
import com.brarorex.device.web.konica.enums.KMCardReaderProduct;
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.server.lang.cardreader.CardReaderMode;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardHandlerSchemeDefault extends CardHandler {

    private static final Logger logger = LoggerFactory.getLogger(CardHandlerSchemeDefault.class);

    public CardHandlerSchemeDefault(DeviceSessionImpl deviceSession, final int cardType, final String manufacturer, final String product) {
        super(deviceSession, cardType, manufacturer, product);
    }

    @Override
    public String decodeCard(final byte[] data) throws ServiceException {
        Preconditions.checkArgument(!ArrayUtils.isEmpty(data), "No card data to decode");
        // Reset each call, since mapDecodeMode reads this field later and it persists on the
        // handler.
        cardReaderMode = CardReaderMode.RAW;

        String deviceDisplayName = deviceSession.getDisplayName();

        if (logger.isDebugEnabled()) {
            String hexData = hexString(data);
            logger.debug("{}Card authentication details: Manufacturer: {} Product: {} Card Type: {} ({}) Data Raw (Hex): '{}'", deviceDisplayName, manufacturer, product, type.getNumericKey(), type, hexData);
        }

        // Absent or unrecognised config names resolve to DEFAULT.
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
            logger.debug("{}Card reader is keyboard emulator mode, forceMode is Default...", deviceDisplayName);
            decodeForceMode = DecodeForceMode.DEFAULT;
            // Must be set before the mode switch, because mapDecodeMode checks it first to return
            // KEYBOARD_EMULATION.
            cardReaderMode = CardReaderMode.KEYBOARD_EMULATION;
        }

        logger.debug("{}Card decode mode: {}", deviceDisplayName, decodeForceMode);

        // These enum switch expressions have no default and must cover every constant, so a new
        // DecodeForceMode or CardDecodeMode constant needs a case here or the build fails. Forced
        // AU201 maps to KM for every reader.
        CardDecodeMode mode = switch (decodeForceMode) {
            case DEFAULT -> mapDecodeMode();

            case AU201 -> CardDecodeMode.KM;

            case RAW_HEX -> CardDecodeMode.RAW_HEX;

            case HID_PROX -> CardDecodeMode.HID_PROX;
        };

        CardDecodeMode cardDecodeMode = mode;

        String cardNumber = switch (cardDecodeMode) {
            case FELICA_IDM -> decodeFeliCaIDm(data);

            // Yields null when the keyboard regex finds no match.
            case KEYBOARD_EMULATION -> extractCardData(data);

            case KM -> decodeKM(data);

            case RAW_HEX -> decodeRawHex(data);

            case HID_PROX -> decodeHidProx(data);

            case GENERIC -> decodeGeneric(data, data.length);
        };

        return cardNumber;
    }

    /**
     * Keyboard emulation is checked first and wins over any manufacturer. Constants sit on the
     * left of equals, so a null manufacturer or product ends in GENERIC. For OMNIKEY CardMan
     * readers, a card type other than HID_Prox throws ServiceException instead of returning a
     * mode.
     */
    private CardDecodeMode mapDecodeMode() throws ServiceException {
        if (cardReaderMode == CardReaderMode.KEYBOARD_EMULATION) {
            return CardDecodeMode.KEYBOARD_EMULATION;
        } else if (CardReaderManufacturer.SAXA_COMMA_INC.getType().equals(manufacturer) ||
                (CardReaderManufacturer.HID_GLOBAL.getType().equals(manufacturer) &&
                        KMCardReaderProduct.OMNIKEY_5427_CK.getType().equals(product)
                )) {
            if (type == KMCardType.FeliCa_IDm) {
                return CardDecodeMode.FELICA_IDM;
            } else {
                return CardDecodeMode.KM;
            }
        }  else if (CardReaderManufacturer.OMNIKEY.getType().equals(manufacturer) &&
                KMCardReaderProduct.CARD_MAN.getType().equals(product)) {

            if (type != KMCardType.HID_Prox) {
                throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card type: " + type);
            } else {
                return CardDecodeMode.HID_PROX;
            }
        } else {
            // The period form of SAXA is not matched above and only logs before falling back to
            // GENERIC.
            if (CardReaderManufacturer.SAXA_PERIOD_INC.getType().equals(manufacturer)) {
                logger.debug("{}AU201 decoded as generic for backwards compatibility", deviceSession.getDisplayName());
            }

            return CardDecodeMode.GENERIC;
        }
    }
}
