package com.brarorex.server.snmp;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPObject;
import snmp.SNMPOctetString;

/**
 * Printer status management.
 * <p>
 * Detects printer status such as ready, busy, error and reason for error such as empty paper, paper jam, low toner.
 *
 */
public class PrinterSNMPStatusUtils {
    private static final Logger logger = LoggerFactory.getLogger(PrinterSNMPStatusUtils.class);

    private static final String DEVICE_STATUS_OID = "1.3.6.1.2.1.25.3.2.1.5.1";
    private static final String PRINTER_STATUS_OID = "1.3.6.1.2.1.25.3.5.1.1.1";
    private static final String PRINTER_ERROR_OID = "1.3.6.1.2.1.25.3.5.1.2.1";

    /**
     * Each value is the integer code read from the device status OID.
     */
    public enum DeviceStatus {
        unknown(1),
        running(2),
        warning(3),
        testing(4),
        down(5);

        private final int value;
        /**
         * Collectors.toMap throws on duplicate keys, so the values must stay unique. A code not
         * listed here maps to null.
         */
        private static final Map<Integer, DeviceStatus> LOOKUP =
                Arrays.stream(DeviceStatus.values()).collect(Collectors.toMap(DeviceStatus::getValue, Function.identity()));

        DeviceStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each value is the integer code read from the printer status OID.
     */
    public enum PrinterStatus {
        other(1),
        unknown(2),
        idle(3),
        printing(4),
        warmup(5);

        private final int value;
        /**
         * Values must stay unique for toMap. An unlisted code maps to null.
         */
        private static final Map<Integer, PrinterStatus> LOOKUP =
                Arrays.stream(PrinterStatus.values()).collect(Collectors.toMap(PrinterStatus::getValue, Function.identity()));

        PrinterStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PrinterErrorState {
        // Bit positions in the printer's detected error state bit map
        lowPaper(0),
        noPaper(1),
        lowToner(2),
        noToner(3),
        doorOpen(4),
        jammed(5),
        offline(6),
        serviceRequested(7),
        inputTrayMissing(8),
        outputTrayMissing(9),
        markerSupplyMissing(10),
        outputNearFull(11),
        outputFull(12),
        inputTrayEmpty(13),
        overduePreventMaint(14);


        private final int bit;

        PrinterErrorState(int bit) {
            this.bit = bit;
        }

        public int getBit() {
            return bit;
        }
    }

    /**
     * Some printers have the payload back to front, ie least significant byte followed by most significant byte.
     * This enum represents the various byte orders.
     */
    public enum SnmpStatusByteOrder {
        DEFAULT,
        FORWARD,
        REVERSE
    }

    /**
     * Fetch the printer status from a device over SNMP.
     *
     * @param hostName            the device host name
     * @param timeout             the SNMP request timeout
     * @param snmpStatusByteOrder forced desired byte ordering
     * @return the bundled snmp status
     */
    public static PrinterSNMPStatus getSNMPPrinterStatus(String hostName, Duration timeout, SnmpStatusByteOrder snmpStatusByteOrder) {
        logger.debug("Fetch the printer status for: {}, Timeout: {} ms, Byte order: {}", hostName, timeout.toMillis(), snmpStatusByteOrder.name());

        SNMPCommunicationInterface conn = null;
        // Durations longer than Integer.MAX_VALUE milliseconds do not fit this int cast.
        int timeoutMillis = (int) timeout.toMillis();
        try {
            conn = SNMPUtils.openConnection(hostName, timeoutMillis);
            PrinterSNMPStatus status = fetchSNMPStatus(conn, snmpStatusByteOrder);

            logger.debug("Printer status for: {} => {}", hostName, status);
            return status;
        } catch (SocketTimeoutException ste) {
            throw new ApplicationException("Time-out after " + timeoutMillis + "ms retrieving printer status from device: " + hostName + ". Check that the SNMP and the SNMP 'public' community is enabled. Also check that the network allows SNMP UDP connections.");
        } catch (IOException | SNMPException | SNMPBadValueException | ApplicationException e) {
            throw new ApplicationException("Unable to retrieve printer status from SNMP: " + e.getMessage(), e);
        } finally {
            SNMPUtils.closeQuietly(conn);
        }
    }

    /**
     * Fetch all the needed values at once rather than using a single request for each one.
     */
    private static PrinterSNMPStatus fetchSNMPStatus(SNMPCommunicationInterface conn, SnmpStatusByteOrder snmpStatusByteOrder) throws IOException, SNMPException, SNMPBadValueException {
        // One request for all five OIDs. Only keys present in the reply are decoded.
        Map<String, SNMPObject> result = SNMPUtils.fetchSNMPValues(conn, Lists.newArrayList(
                "1.3.6.1.2.1.25.3.2.1.3.1",
                "1.3.6.1.2.1.1.1.0",
                PRINTER_ERROR_OID,
                PRINTER_STATUS_OID,
                DEVICE_STATUS_OID
        ));

        return decodeSNMPStatus(result, snmpStatusByteOrder);
    }

    /**
     * Detailed parsing logic separated out for easy testing.
     *
     * @param result              the decoded snmp reply data
     * @param snmpStatusByteOrder forced desired byte ordering
     */
    @SuppressWarnings("ConstantConditions")
    static PrinterSNMPStatus decodeSNMPStatus(Map<String, SNMPObject> result, SnmpStatusByteOrder snmpStatusByteOrder) {
        // OIDs missing from the reply leave these defaults: empty descriptions, null statuses, and
        // no error bytes, which gives an empty error set.
        String sysDesc = "";
        String devDesc = "";
        PrinterStatus printerStatus = null;
        DeviceStatus deviceStatus = null;
        byte[] errorBytes = new byte[0];

        for (Map.Entry<String, SNMPObject> e : result.entrySet()) {
            SNMPObject value = e.getValue();

            switch (e.getKey()) {
                case "1.3.6.1.2.1.25.3.2.1.3.1":
                    if (value instanceof SNMPOctetString) {
                        devDesc = StringUtils.trimToEmpty(value.toString());
                    }
                    break;

                case "1.3.6.1.2.1.1.1.0":
                    if (value instanceof SNMPOctetString) {
                        sysDesc = StringUtils.trimToEmpty(value.toString());
                    }
                    break;

                // The value must be an integer type whose getValue() is a BigInteger, or the cast
                // throws. An unknown code gives a null status.
                case DEVICE_STATUS_OID:
                    int deviceNum = ((BigInteger) value.getValue()).intValue();
                    deviceStatus = DeviceStatus.LOOKUP.get(deviceNum);
                    break;

                case PRINTER_STATUS_OID:
                    int printerNum = ((BigInteger) value.getValue()).intValue();
                    printerStatus = PrinterStatus.LOOKUP.get(printerNum);
                    break;

                case PRINTER_ERROR_OID:
                    // The value must be an SNMPOctetString, or the cast throws.
                    SNMPOctetString errorStr = (SNMPOctetString) value;
                    errorBytes = (byte[]) errorStr.getValue();
                    logger.debug("Error data: {}", errorStr.toHexString());
                    break;
            }
        }

        Set<PrinterErrorState> printerErrorStates = decodeErrorData(sysDesc, devDesc, errorBytes, snmpStatusByteOrder);

        return new PrinterSNMPStatus(sysDesc, devDesc, deviceStatus, printerStatus, printerErrorStates);
    }

    /**
     * Decode the data bytes and check which error bits are defined and convert to {@link PrinterErrorState} instances.
     *
     * @param data data
     * @param sysDesc system description
     * @param devDesc device description
     * @param snmpStatusByteOrder forced desired byte ordering
     * @return decoded error state
     */
    static EnumSet<PrinterErrorState> decodeErrorData(String sysDesc, String devDesc, byte[] data, SnmpStatusByteOrder snmpStatusByteOrder) {

        // Runs before the bit tests because it may swap data in place. The caller's array is
        // changed.
        handleByteOrder(sysDesc, devDesc, data, snmpStatusByteOrder);

        EnumSet<PrinterErrorState> errors = EnumSet.noneOf(PrinterErrorState.class);

        for (PrinterErrorState state : PrinterErrorState.values()) {
            if (testBit(data, state.getBit())) {
                errors.add(state);
            }
        }
        return errors;
    }

    private static void handleByteOrder(String sysDesc, String devDesc, byte[] data, SnmpStatusByteOrder snmpStatusByteOrder) {
        // Data from some printers arrives with the bytes swapped, we need to flip them before continuing
        switch (snmpStatusByteOrder) {
            case FORWARD:
                // don't change byte order
                break;

            case REVERSE:
                // reverse byte order
                swapBytes(data);
                break;

            // DEFAULT lands here and picks the order from the description strings.
            default:
                if (isStatusInReverseByteOrder(sysDesc, devDesc)) {
                    swapBytes(data);
                }
                break;
        }
    }

    private static boolean isStatusInReverseByteOrder(String sysDesc, String devDesc) {
        // A match in either description means the first two bytes are swapped.
        return Stream.of("Samsung SCX-6x55X Series", "Samsung SCX-6x45 Series", "Samsung SCX-5835_5935X Series")
                .anyMatch((model) -> StringUtils.contains(sysDesc, model) || StringUtils.contains(devDesc, model));
    }

    /**
     * Only bytes 0 and 1 are exchanged. Arrays shorter than 2 are left unchanged.
     */
    private static void swapBytes(byte[] data) {
        if (data.length >= 2) {
            byte tmp = data[0];
            //noinspection SuspiciousNameCombination
            data[0] = data[1];
            data[1] = tmp;
        }
    }

    /**
     * Check printer data for current status.
     *
     * @param data snmp printer data
     * @param pos  position to check inside the data
     * @return true if the bit is in ON state for representing an error
     */
    private static boolean testBit(byte[] data, int pos) {
        // Which byte the value will pop up in
        int posByte = pos / 8;

        if (posByte >= data.length) {
            return false; // bit isn't defined in the data so the error is off
        }
        // How far along the byte the value will pop up
        int posBit = pos % 8;
        byte valByte = data[posByte];
        // Bit 0 is the most significant bit of byte 0. For pos 5 the shift is 8-6=2, so
        // data[0]=0x04 gives 1 (jammed). For pos 9, byte 1 is shifted by 6, so 0x40 gives 1
        // (outputTrayMissing). The sign extension of the byte is removed by the & mask.
        int valInt = valByte >> (8 - (posBit + 1)) & 0x0001;
        return valInt == 1;
    }

    public static class PrinterSNMPStatus {
        public final String sysDescription;
        public final String deviceDescription;
        public final DeviceStatus deviceStatus;
        public final PrinterStatus printerStatus;
        public final Set<PrinterErrorState> printerErrorState;


        public PrinterSNMPStatus(String sysDescription, String deviceDescription, DeviceStatus deviceStatus, PrinterStatus printerStatus, Set<PrinterErrorState> printerDetectedErrorState) {
            this.sysDescription = sysDescription;
            this.deviceDescription = deviceDescription;
            this.deviceStatus = deviceStatus;
            this.printerStatus = printerStatus;
            this.printerErrorState = printerDetectedErrorState;
        }

        @Override
        public String toString() {
            return "{" +
                    "sysDesc='" + sysDescription + '\'' +
                    ", deviceDesc='" + deviceDescription + '\'' +
                    ", deviceStatus=" + deviceStatus +
                    ", printerStatus=" + printerStatus +
                    ", printerErrorState=" + printerErrorState +
                    '}';
        }

        /**
         * Descriptions are ignored. Two statuses are equal when the device status, printer status
         * and error set all match, or when they are the same instance.
         */
        boolean isStatusEqual(final PrinterSNMPStatus that) {
            return Objects.equals(this, that) ||
                    that != null && (
                            Objects.equals(deviceStatus, that.deviceStatus) &&
                                    Objects.equals(printerStatus, that.printerStatus) &&
                                    Objects.equals(printerErrorState, that.printerErrorState)
                    );
        }
    }
}
