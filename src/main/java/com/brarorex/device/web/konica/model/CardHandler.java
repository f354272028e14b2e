/*
 * Turns raw card-reader bytes into a card number string. Subclasses implement decodeCard, choose a
 * strategy from device configuration, manufacturer, product and card type, and delegate to the
 * package-private helpers here. Those helpers check the data length where they need to, build the
 * number and log it with the session display name. decodeForceMode and cardReaderMode are
 * per-instance fields that subclasses overwrite during a decodeCard call and read later in the
 * same call.
 */
package com.brarorex.device.web.konica.model;

import com.brarorex.device.web.konica.KMCardDecoder;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.enums.DecodeForceMode;
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.server.lang.cardreader.CardReaderMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardHandler {

    private static final Logger logger = LoggerFactory.getLogger(CardHandler.class);

    protected DeviceSessionImpl deviceSession;
    protected final KMCardType type;
    protected final String manufacturer;
    protected final String product;
    /**
     * Set by subclasses at the start of decodeCard; nothing here assigns them, so both start as
     * null.
     */
    DecodeForceMode decodeForceMode;
    CardReaderMode cardReaderMode;
    private final Pattern matcherPattern;
    
    /**
     * Counted in hex characters (8 bytes), whereas the HID and KM limits below are counted in raw
     * bytes.
     */
    private static final int FELI_CA_IDM_VALID_LENGTH = 16;
    private static final int HID_PROX_VALID_LENGTH = 16;
    private static final int KM_DECODE_VALID_LENGTH = 16;

    CardHandler(DeviceSessionImpl deviceSession, int cardType, final String manufacturer, final String product) {
        this.deviceSession = deviceSession;
        this.type = KMCardType.valueOf(cardType);
        this.manufacturer = manufacturer;
        this.product = product;
        // Compiled once per handler, so a regex changed in the device config only applies to
        // handlers built afterwards.
        this.matcherPattern = Pattern.compile((deviceSession.getDeviceConfig().getKeyboardCardDecoderRegx()));
    }

    public abstract String decodeCard(final byte[] data) throws ServiceException;
    
    String decodeFeliCaIDm(byte[] data) throws ServiceException {
        String cardNumber = hexString(data);
        // Two hex characters per byte, so at least 8 bytes are needed; e.g. 10 bytes give 20 hex
        // characters, and the first 16 are kept.
        if(cardNumber.length() < FELI_CA_IDM_VALID_LENGTH) {
            throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card bytes: " + Arrays.toString(data));
        }
        cardNumber = cardNumber.substring(0,FELI_CA_IDM_VALID_LENGTH);
        logger.debug("{}FelicaIDm decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' Card number: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
        return cardNumber;
    }

    // HID card decoder
    String decodeHidProx (byte[] data) throws ServiceException {
        if(data.length < HID_PROX_VALID_LENGTH) {
            throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card bytes: " + Arrays.toString(data));
        }
        // The decoder variant is read from device configuration on every call rather than cached.
        String cardDecoderTypeKey = deviceSession.getExtDeviceApi().getDeviceConfig(deviceSession.getDeviceID(), "ext-device.konica-minolta.card-decoder-hid");
        KMCardDecoder cardDecoder = new KMCardDecoder(cardDecoderTypeKey);
        String cardNumber = cardDecoder.decode(data);
        logger.debug("{}HID decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' Card number: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
        return cardNumber;
    }


    String decodeRawHex(byte[] data) {
        String cardNumber = hexString(data);
        logger.debug("{}Raw hex decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' CardNumber: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
        return cardNumber;
    }

    // KM decoder
    String decodeKM(byte[] data) throws ServiceException {
        if(data.length < KM_DECODE_VALID_LENGTH) {
            throw new ServiceException(deviceSession.getDisplayName() + "card authentication: invalid card bytes: " + Arrays.toString(data));
        }

        // Little-endian unsigned read of bytes 0 to 3, e.g. 01 02 03 04 gives 0x04030201 =
        // 67305985. When byte 3 is 0x80 or above the int is negative; the cast sign-extends and
        // the mask restores the unsigned value, so byte 3 = 0xFF with the others zero gives
        // 4278190080.
        long cardNo = (long) (
                (0xff & data[3]) << 24 |
                (0xff & data[2]) << 16 |
                (0xff & data[1]) << 8 |
                (0xff & data[0])
                ) & 0xFFFFFFFFl;

        String cardNumber = Long.toString(cardNo);

        logger.debug("{}KM native decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' Card number: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
        return cardNumber;
    }
    
    /**
     * validDataLength must not exceed data.length. Trailing 0xff bytes inside it count as padding.
     * All-padding input leaves padPos at 0 and returns an empty string.
     */
    String decodeGeneric(byte[] data, int validDataLength) {
        int padPos = validDataLength;

        // Strip padding off
        while (padPos > 0 && data[padPos - 1] == (byte) 0xff) {
            padPos--;
        }

        boolean asciiOnly = true;
        for (int i = 0; i < padPos; i++) {
            int value = 0xff & data[i];
            // The accepted range is 0x20 to 0x7f, so DEL counts as ASCII here.
            if (value < 0x20 || value > 0x7f) {
                asciiOnly = false;
                break;
            }
        }

        // The ASCII branch drops the padding, but the hex branch encodes the whole array. e.g.
        // '1','2','3','4',0xff,0xff with length 6 gives padPos 4 and "1234".
        String cardNumber = asciiOnly ? new String(data).substring(0, padPos) : hexString(data);
        logger.debug("{}Generic decode: Manufacturer: '{}' Product: '{}' Card Type: '{}' Card number: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
        return cardNumber;
    }

    /**
     * Matches against the payload decoded with the default charset and keeps only the first match.
     * The match is re-encoded as US-ASCII for the generic decode. Returns null when nothing
     * matches.
     */
    String extractCardData(byte[] data) {
        String rawDataToMatch = new String(data);
        Matcher matcher = matcherPattern.matcher(rawDataToMatch);
        if (matcher.find()) {
            String extractedData = matcher.group();
            byte[] extractedDataBytes = extractedData.getBytes(StandardCharsets.US_ASCII);
            String cardNumber = decodeGeneric(extractedDataBytes, extractedDataBytes.length);
            logger.debug("{}Keyboard Emulator: Manufacturer: '{}' Product: '{}' Card Type: '{}' Card number: '{}'", deviceSession.getDisplayName(), manufacturer, product, type, cardNumber);
            return cardNumber;
        } else {
            return null;
        }
    }

    static String hexString(byte[] data) {
        // Lowercase hex, two characters per byte.
        return new String(Hex.encodeHex(data));
    }
}
