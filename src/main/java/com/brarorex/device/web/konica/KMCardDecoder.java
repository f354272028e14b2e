/*
 * Turns raw card-reader bytes into a card-number string, using one of two methods chosen once at
 * construction from a numeric key. Method 0 reads a leading bit-count byte and routes the bytes
 * after it to a Wiegand or HID 37-bit field parser matched to that count. It then keeps only the
 * card number from the facility/card pair. Method 1 ignores the bit count and reads bytes 1 to 4
 * as one unsigned big-endian number. The static parsers share unsigned byte conversion, zero
 * padding to eight bytes, BCD decoding and debug dumping, and hold no state.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes HID cards of various formats. Where possible this uses the standard "Wiegand" formats. Multiple methods are
 * implemented, selected by the decoder type.
 * <p>
 * For the facility+cardnum formats these are parsed out using the standard Wiegand definitions but only
 * the card number is returned as the string.
 * <p>
 * For the 8-byte raw HID formats we use only byte 2-5 and return the value.
 */
public class KMCardDecoder {

    private static final Logger logger = LoggerFactory.getLogger(KMCardDecoder.class);

    /**
     * Key "0": decoding driven by the bit-count prefix, returning the card number only.
     */
    public static final int DECODER_HID_CARD_NUMBER_ONLY = 0;
    /**
     * Key "1": bytes at indexes 1 to 4 read as one unsigned 32-bit number, most significant first.
     */
    public static final int DECODER_HID_BYTES_2_TO_5_MSB = 1;

    /**
     * Stays 0 when the key is null or not an integer. Any other integer is stored as given, so "7"
     * is accepted here and decode then returns null for it.
     */
    private int _decoderType = DECODER_HID_CARD_NUMBER_ONLY;

    public KMCardDecoder(@Nullable final String decoderTypeKey) {
        if (decoderTypeKey == null) {
            logger.error("Null string passed to KMCardDecoder");
        } else {
            try {
                _decoderType = Integer.parseInt(decoderTypeKey);
            } catch (NumberFormatException e) {
                logger.error("Non-numberic KM card decoder");
            }
        }

        logger.debug("KMCardDecoder type = {}", _decoderType);
    }


    /**
     * Decode the card data using the configured decoder type.
     *
     * @param data card data
     * @return decoded card number as a string or null if the decoder type is invalid
     */
    @Nullable
    public String decode(final byte[] data) {

        // An ApplicationException for an unexpected bit length, or an index exception for data
        // that is too short, is not caught here and reaches the caller.
        String cardNum;
        switch (_decoderType) {
            case DECODER_HID_CARD_NUMBER_ONLY: {
                cardNum = decodeKMHIDCardNumOnly(data);
                break;
            }
            case DECODER_HID_BYTES_2_TO_5_MSB: {
                cardNum = decodeKMHIDBytes2to5Msb(data);
                break;
            }
            default:
                logger.error("Invalid card decoder selected. Type = {}", _decoderType);
                cardNum = null;
                break;
        }

        return cardNum;
    }

    // Immutable
    static class CardInfo {

        private final long _facility;
        private final long _cardNum;

        protected CardInfo(final long facility, final long cardNum) {
            _facility = facility;
            _cardNum = cardNum;
        }

        public long getFacility() {
            return _facility;
        }

        public long getCardNum() {
            return _cardNum;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("facility", _facility)
                    .append("card", _cardNum)
                    .toString();


        }

    }


    // Parity bits are extracted but not checked.

    private static void showArray(int[] array) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbHex = new StringBuilder();
        for (int i : array) {
            sb.append(i).append(",");
            sbHex.append(Integer.toHexString(i)).append(",");
        }
        logger.debug("{} - {}", sb, sbHex);
    }


    /**
     * to Wiegand array - i.e. signed values to unsigned integer array.
     *
     * @param data raw data
     * @return integer array of data with each byte stored in an int, e.g. 0x02 would be 0x00000002.
     */
    private static int[] bytesToInts(final byte[] data) {
        int[] wiegand = new int[data.length];

        for (int i = 0; i < data.length; i++) {
            // Masking removes the sign extension, so byte -1 becomes 255. Without it, shifts such
            // as wiegand[2] << 7 would spread sign bits into the fields.
            wiegand[i] = 0xFF & data[i];
        }
        return wiegand;
    }

    /**
     * The 26 bits sit right-aligned in four bytes, in this order: parity in bit 1 of byte 0, an
     * 8-bit facility, a 16-bit card number, then a trailing parity bit. Example
     * {0x00,0x02,0x00,0x02}: the facility is 0x02>>1 = 1 and the card number is 0x02>>1 = 1.
     */
    static CardInfo decodeWiegand26(final byte[] data) {
        final int[] wiegand = bytesToInts(data);
        final int parity1 = (wiegand[0] & 0x02) >> 1;
        final int facility = ((wiegand[0] & 0x01) << 7) + ((wiegand[1] & 0xFE) >> 1);

        final int cardNum = ((wiegand[1] & 0x01) << 15) + (wiegand[2] << 7) + ((wiegand[3] & 0xFE) >> 1);
        final int parity2 = wiegand[3] & 0x01;

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }
        return new CardInfo(facility, cardNum);
    }

    /**
     * The 27 bits are parity in bit 2 of byte 0, then a 14-bit facility and a 12-bit card number.
     * Example {0x00,0x01,0x23,0x45}: the facility is (1<<4)+2 = 18 and the card number is
     * (3<<8)+0x45 = 837.
     */
    static CardInfo decodeWiegand27(final byte[] data) {
        final int[] wiegand = bytesToInts(data);

        final int parity1 = (wiegand[0] & 0x04) >> 2;
        final int facility = ((wiegand[0] & 0x3) << 12) + (wiegand[1] << 4)
            + ((wiegand[2] & 0xF0) >> 4);

        final int cardNum = ((wiegand[2] & 0x0F) << 8) + wiegand[3];

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }
        return new CardInfo(facility, cardNum);
    }

    /**
     * Reads 34 bits from the first five bytes: parity, an 8-bit facility, a middle 8-bit field, a
     * 16-bit card number, then parity. Only the facility and card number go into the result.
     */
    static CardInfo decodeWiegand34(final byte[] data) {
        final int[] wiegand = bytesToInts(data);

        final int parity1 = (wiegand[0] & 0x02) >> 1;
        final int facility = ((wiegand[0] & 0x01) << 7) + ((wiegand[1] & 0xFE) >> 1);
        final int darkMatter = ((wiegand[1] & 0x01) << 7) + ((wiegand[2] & 0xFE) >> 1);

        final int cardNum = ((wiegand[2] & 0x01) << 15) + (wiegand[3] << 7) + ((wiegand[4] & 0xFE) >> 1);
        final int parity2 = wiegand[4] & 0x01;

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }
        return new CardInfo(facility, cardNum);
    }

    static CardInfo decodeWiegand35(final byte[] data) {
        // Pad out to 8 bytes and convert
        long l = Longs
            .fromByteArray(to8ByteArray(data));

        String binary = Long.toBinaryString(l);
        // Long.toBinaryString drops leading zeros, so the string is cut to its last 35 characters
        // and zero-padded back to 35. The value 2 becomes 33 zeros followed by "10".
        binary = StringUtils.leftPad(StringUtils.right(binary, 35), 35, '0'); // Get 35 bit card.
        // Drops the two leading bits and the last bit, then splits the remaining 32 into a 12-bit
        // facility and a 20-bit card number. For the value 2 the last kept character is the '1',
        // which gives card number 1 and facility 0.
        String strippedParity = binary.substring(2, 34); // 32 bits of card data w/o parity

        long facNumber = Long.parseLong(StringUtils.left(strippedParity, 12), 2);
        long cardNumber = Long.parseLong(StringUtils.right(strippedParity, 20), 2);
        return new CardInfo(facNumber, cardNumber);
    }

    private static byte[] to8ByteArray(final byte[] data) {
        // Longs.fromByteArray needs at least eight bytes, so the input must be 1 to 8 bytes long.
        // Any other length throws IllegalArgumentException.
        Preconditions.checkArgument(
            data.length > 0 && data.length <= 8,
            "Source array must be between 0 to 8 bytes long");
        byte[] inp = new byte[8];
        // Right-aligns the bytes behind leading zeros, so {0x12,0x34} keeps its big-endian value
        // 0x1234.
        System.arraycopy(data, 0, inp, inp.length - data.length, data.length);
        return inp;
    }


    /**
     * Each 4-bit group is one decimal digit, lowest group first: decodeBcd(0x1234, 4) = 4 + 3*10 +
     * 2*100 + 1*1000 = 1234. The & 0xf mask keeps each digit correct even when a high top group
     * makes bcdNumber negative.
     */
    public static int decodeBcd(int bcdNumber, int numPlaces) {
        int n = 0;
        int power10 = 1;
        for (int place = 0; place < numPlaces; place++) {
            n += ((bcdNumber >> (4 * place)) & 0xf) * power10;
            power10 *= 10;
        }
        return n;
    }


    static CardInfo decodeWiegand36(final byte[] data) {
        final int[] wiegand = bytesToInts(data);


        final int top = (wiegand[0] & 0xF0) >> 4;
        // Takes eight BCD digits, running from byte 0's low nibble to byte 4's high nibble.
        // {0x01,0x23,0x45,0x67,0x80} gives 0x12345678, which decodes to card number 12345678; the
        // facility is always 0.
        final int bcdCardNum = ((wiegand[0] & 0x0F) << 28) + (wiegand[1] << 20) + (wiegand[2] << 12)
            + (wiegand[3] << 4) + ((wiegand[4] & 0xf0) >> 4);
        final int cardNum = decodeBcd(bcdCardNum, 8);

        final int bottom = wiegand[4] & 0x0f;

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }
        return new CardInfo(0, cardNum);
    }


    static CardInfo decodeHID37H10304(final byte[] data) {

        final byte[] inp = to8ByteArray(data);  // Essentially pad the front
        final long l = Longs.fromByteArray(inp);
        String binary = Long.toBinaryString(l);

        binary = StringUtils.leftPad(StringUtils.right(binary, 37), 37, '0'); // Get 37 bit card.
        // Keeps bits 1 to 35 of the 37 and drops the outer two. The value 2 ends in '1' here,
        // which gives card number 1 in the 19-bit right part.
        String strippedParity = binary.substring(1, 36); // 35 bits of card data w/o parity

        // 16 bit facility + 19 bit card number = 35 bits
        long facNumber = Long.parseLong(StringUtils.left(strippedParity, 16), 2);
        long cardNumber = Long.parseLong(StringUtils.right(strippedParity, 19), 2);

        return new CardInfo(facNumber, cardNumber);
    }


    @Nonnull
    static CardInfo decodeKMHID(@Nonnull final byte[] data) {

        // First byte is the number of bits, the rest is the card data.

        byte length = (data.length > 0) ? data[0] : 0;

        if (logger.isDebugEnabled()) {
            logger.debug("decodeKM_HID('{}'), {} bits", new String(Hex.encodeHex(data)), length);
        }


        final CardInfo cardInfo;

        // Each case copies a fixed number of bytes from the one after the length byte. Shorter
        // data makes System.arraycopy throw IndexOutOfBoundsException. For example,
        // {26,0x00,0x02,0x00,0x02} decodes as facility 1, card number 1, and the caller returns
        // "1".
        switch (length) {
            case 26: {
                final byte[] code = new byte[4];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand26(code);
                break;
            }
            case 27: {
                byte[] code = new byte[4];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand27(code);
                break;
            }
            case 34: {
                byte[] code = new byte[6];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand34(code);
                break;
            }
            case 35: {
                byte[] code = new byte[5];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand35(code);
                break;
            }
            case 36: {
                byte[] code = new byte[6];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand36(code);
                break;
            }
            case 37: {
                byte[] code = new byte[5];// Data that is actually encoded in code
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeHID37H10304(code);
                break;
            }

            default:
                throw new ApplicationException(
                    "Unable to decode HID card. Unexpected card bit length: "
                        + length + ", data: " + new String(Hex.encodeHex(data)));
        }

        return cardInfo;
    }


    private static String decodeKMHIDCardNumOnly(byte[] data) {

        final CardInfo cardInfo = KMCardDecoder.decodeKMHID(data);
        return Long.toString(cardInfo.getCardNum());
    }


    private static String decodeKMHIDBytes2to5Msb(byte[] data) {
        // Only bytes 2 to 5 of the data are used, most significant byte first

        final long cardNo;
        // Index 0 is skipped, and {0x20,0x00,0x00,0x01,0x00} gives 256. Data shorter than five
        // bytes throws ArrayIndexOutOfBoundsException, and the masks keep the result between 0 and
        // 4294967295.
        cardNo = (((0xFFL & data[1]) << 24) | ((0xFFL & data[2]) << 16) | ((0xFFL & data[3]) << 8) | (0xFFL & data[4]))
            & 0xFFFFFFFFL;
        return Long.toString(cardNo);
    }


}
