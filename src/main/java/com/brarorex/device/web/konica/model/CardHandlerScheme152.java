/*
 * Decodes card bytes in one synchronized method, with its own inline branches rather than the base
 * helpers. A force mode from device config, set to RAW_HEX for unknown card types, can return
 * plain hex at once. Otherwise AU201 mode or the SAXA manufacturer needs an HR330CS reader and
 * yields a little-endian number. An OMNIKEY CardMan reader goes through the configured HID
 * decoder, and any other reader gets the generic padding-stripping ASCII-or-hex decode. A wrong
 * product, card type or short data raises ServiceException.
 */
package com.brarorex.device.web.konica.model;

import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.brarorex.device.web.konica.KMCardDecoder;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.DecodeForceMode;
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardHandlerScheme152 extends CardHandler {

    private static final Logger logger = LoggerFactory.getLogger(CardHandlerScheme152.class);

    public CardHandlerScheme152(DeviceSessionImpl deviceSession, String manufacturer, String product, int cardType) {
        super(deviceSession, cardType, manufacturer, product);
    }

    @Override
    public synchronized String decodeCard(byte[] data) throws ServiceException {
        // Null or zero-length data fails here with IllegalArgumentException before any config
        // lookup.
        Preconditions.checkArgument(!ArrayUtils.isEmpty(data), "No card data to decode");

        // Built up front because both the RAW_HEX path and the non-ASCII generic path return it.
        String hexData = new String(Hex.encodeHex(data));
        int cardType = this.type.getNumericKey();

        if (logger.isDebugEnabled()) {
            logger.debug("Card authentication details:  Manufacturer: {} Product: {} Card Type: {} ({}) Data Raw (Hex): {}", manufacturer, product, cardType, type, hexData);
        }

        // A config value that does not exactly name a DecodeForceMode constant falls back to
        // DEFAULT.
        DecodeForceMode forceMode = Enums
                .getIfPresent(
                        DecodeForceMode.class,
                        deviceSession.getExtDeviceApi().getDeviceConfig(deviceSession.getDeviceID(), "ext-device.konica-minolta.card-decoder-force-mode"))
                .or(DecodeForceMode.DEFAULT);

        // Unknown card type: fall back to raw hex decoding
        if (CardHandlerScheme152.this.type == KMCardType.Unknown) {
            logger.debug("Unknown card type, fall-back to raw decoding...");
            forceMode = DecodeForceMode.RAW_HEX;
        }

        logger.debug("Card decode mode: {}", forceMode);
        String cardNumber = null;
        if (forceMode == DecodeForceMode.RAW_HEX) {
            cardNumber = hexData;
            if (logger.isDebugEnabled()) {
                logger.debug("Raw hex decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' CardNumber: '{}'", manufacturer, product, cardType, cardNumber);
            }

            return cardNumber;

        }

        // Only RAW_HEX and AU201 act directly; DEFAULT and HID_PROX both fall through to the
        // manufacturer checks in the else branch. With AU201 forced, the product must still be
        // HR330CS whatever the manufacturer.
        if (forceMode == DecodeForceMode.AU201 || manufacturer.equals("SAXA,Inc.")) {

            if (product.equals("HR330CS")) {

                // Card type is compared by numeric key: 1 here and 8 on the OMNIKEY path.
                if (cardType != 1) {
                    throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card type: " + cardType);
                }

                if (data == null || data.length < 16) {
                    throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card bytes: " + Arrays.toString(data));
                }

                // The same little-endian unsigned read as the base KM decoder, e.g. bytes 10 27 00
                // 00 give 0x00002710 = 10000.
                long cardNo = (long) (
                        (0xff & data[3]) << 24 |
                        (0xff & data[2]) << 16 |
                        (0xff & data[1]) << 8 |
                        (0xff & data[0])
                ) & 0xFFFFFFFFl;

                cardNumber = Long.toString(cardNo);

            } else {
                throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid product: " + product);
            }
        } else {
            if (manufacturer.equals("OMNIKEY")) {

                // Prefix match, so any product name starting with CardMan qualifies.
                if (product.startsWith("CardMan")) {

                    if (cardType != 8) {
                        throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card type: " + cardType);
                    }

                    if (data == null || data.length < 16) {
                        throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card bytes: " + Arrays.toString(data));
                    }

                    // The decoder variant comes from device configuration on each call.
                    String cardDecoderTypeKey = deviceSession.getExtDeviceApi().getDeviceConfig(deviceSession.getDeviceID(), "ext-device.konica-minolta.card-decoder-hid");
                    KMCardDecoder cardDecoder = new KMCardDecoder(cardDecoderTypeKey);
                    cardNumber = cardDecoder.decode(data);
                } else {
                    throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid product: " + product);
                }
            } else {
                // Generic card reader
                int padPos = data.length;

                // Strip padding off
                while (padPos > 0 && data[padPos - 1] == (byte) 0xff) {
                    padPos--;
                }

                // padPos now marks the first trailing 0xff byte, e.g. 8 bytes ending in three 0xff
                // give 5; only bytes before it must fall in 0x20 to 0x7f.
                boolean asciiOnly = true;
                for (int i = 0; i < padPos; i++) {
                    int value = 0xff & data[i];
                    if (value < 0x20 || value > 0x7f) {
                        asciiOnly = false;
                        break;
                    }
                }

                // The hex branch returns every byte including padding, and all-0xff data returns
                // an empty string.
                cardNumber = asciiOnly ? new String(data).substring(0, padPos) : hexData;
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("Card authentication: Generic card reader: ");
                logInfo.append(" Manufacturer: '").append(manufacturer).append('\'');
                logInfo.append(" Product: '").append(product).append('\'');
                logInfo.append(" Card Type: '").append(cardType).append('\'');
                logInfo.append(" Card number: '").append(cardNumber).append('\'');
                logger.debug(logInfo.toString());
            }
        }
        return cardNumber;
    }

}
