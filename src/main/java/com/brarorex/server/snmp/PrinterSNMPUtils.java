/*
 * Reads printer identity and supply levels over SNMP, using an SNMPCommunicationInterface and the
 * SNMPUtils fetch helpers. Device type and serial number come from single-OID reads tried in a
 * fixed order, stopping at the first non-blank text. Toner data comes either from the standard
 * Printer MIB marker-supplies table or from Ricoh or Brother private OIDs, chosen by matching the
 * printer type string. In the standard table, toner rows are found by supply type, matched to
 * colours through the colorant table or the row descriptions, and turned into TonerLevel values.
 * retrieveTonerInfoPublicPrivate combines the two sources with a fallback in either direction. The
 * class holds no state, and each toner lookup method builds a new TonerInformation stamped with
 * the current time.
 */
package com.brarorex.server.snmp;

import static com.brarorex.server.lang.TonerLevel.TonerLevelError.CAPACITY_UNKNOWN;
import static com.brarorex.server.lang.TonerLevel.TonerLevelError.LEVEL_UNKNOWN;

import biz.papercut.pcng.util.LocaleUtils;

import com.google.common.primitives.Ints;
import com.brarorex.server.lang.TonerInformation;
import com.brarorex.server.lang.TonerInformation.TonerColor;
import com.brarorex.server.lang.TonerLevel;
import com.brarorex.server.lang.TonerLevel.TonerLevelError;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPGetException;
import snmp.SNMPObject;
import snmp.SNMPOctetString;

public final class PrinterSNMPUtils {

    private static final Logger logger = LoggerFactory.getLogger(PrinterSNMPUtils.class);

    /**
     * Root of the marker-supplies table; the whole table is fetched once and the column prefixes
     * below pick entries out of that map. Keys have the form column prefix, then ".0" or ".1",
     * then the supply index.
     */
    private static final String SUPPLY_PREFIX                   = "1.3.6.1.2.1.43.11.1.1";
    private static final String SUPPLY_COLORANT_INDEX_PREFIX    = "1.3.6.1.2.1.43.11.1.1.3";
    private static final String SUPPLY_TYPE_PREFIX              = "1.3.6.1.2.1.43.11.1.1.5";
    private static final String SUPPLY_DESC_PREFIX              = "1.3.6.1.2.1.43.11.1.1.6";
    private static final String SUPPLY_MAX_LEVEL_INDEX_PREFIX   = "1.3.6.1.2.1.43.11.1.1.8"; // prtMarkerSuppliesMaxCapacity
    private static final String SUPPLY_LEVEL_INDEX_PREFIX       = "1.3.6.1.2.1.43.11.1.1.9"; // prtMarkerSuppliesLevel : 0+ level, -2 unknown, -3 at least one remaining
    /**
     * Max-capacity value that is matched only in the Toshiba special case of getTonerLevels.
     */
    private static final int    SUPPLY_MAX_LEVEL_UNKNOWN        = -2;
    private static final String COLORANT_PREFIX                 = "1.3.6.1.2.1.43.12.1.1";
    private static final String COLORANT_COLOR_PREFIX           = "1.3.6.1.2.1.43.12.1.1.4";

    private static final String RICOH_TONER_PREFIX              = "1.3.6.1.4.1.367.3.2.1.2.24.1.1.5";

    private static final String BROTHER_INFO_MAINTENANCE_OID    = "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8.0";

    public static final String PRINTER_ERROR_OID                = "1.3.6.1.2.1.25.3.5.1.2.1";

    public static final String SNMP_SERIAL_NUMBER_OID           = "1.3.6.1.2.1.43.5.1.1.17.1";
    public static final String SNMP_SERIAL_NUMBER_OID_HP_PRIV   = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.3.0";
    public static final String SNMP_SERIAL_NUMBER_OID_EPSON     = "1.3.6.1.4.1.1248.1.2.2.1.1.1.5.1";
    public static final String SNMP_SERIAL_NUMBER_OID_RICOH     = "1.3.6.1.4.1.367.3.2.1.2.1.4.0";
    public static final String SNMP_SERIAL_NUMBER_OID_CANON     = "1.3.6.1.4.1.1602.1.2.1.4.0";
    public static final String SNMP_SERIAL_NUMBER_OID_OKI       = "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.45.0";
    public static final String SNMP_SERIAL_NUMBER_OID_LEXMARK   = "1.3.6.1.4.1.641.6.2.3.1.5.1";

    public static final String SNMP_DEVICE_DESCRIPTION_OID      = "1.3.6.1.2.1.25.3.2.1.3.1";
    public static final String SNMP_SYSTEM_DESCRIPTION_OID      = "1.3.6.1.2.1.1.1.0";

    /**
     * The device description is tried first and the system description second, each trimmed. An
     * SNMPGetException on the first read is only logged, while any exception from the second read
     * propagates to the caller. The result is empty when neither read gives an octet string with
     * text.
     */
    public static String getDeviceType(final SNMPCommunicationInterface conn) throws IOException, SNMPException, SNMPBadValueException {
        String deviceType = StringUtils.EMPTY;
        try {
            final SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, SNMP_DEVICE_DESCRIPTION_OID); // Device Description
            if (obj instanceof SNMPOctetString) {
                deviceType = StringUtils.trimToEmpty(obj.toString());
            }
        } catch (final SNMPGetException e) {
            logger.debug("Unable to retrieve SNMP deviceDescription. {}", e.getMessage());
        }

        // The fallback also runs when the first read succeeded but held only whitespace or a
        // non-string value.
        if (StringUtils.isBlank(deviceType)) {
            final SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, SNMP_SYSTEM_DESCRIPTION_OID); // System Description
            if (obj instanceof SNMPOctetString) {
                deviceType = StringUtils.trimToEmpty(obj.toString());
            }
        }

        return deviceType;
    }

    /**
     * Retrieves the device serial number. If more than one Serial number OID is available, the first value that is returned is used.
     */
    public static String getDeviceSerialNo(final SNMPCommunicationInterface conn) throws IOException, SNMPException, SNMPBadValueException {
        // Each helper call returns null rather than throwing on a failed get, and isNotBlank(null)
        // is false, so a failing OID simply moves on to the next one. The Lexmark OID is tried
        // before the standard Printer MIB OID, so it takes priority whenever it answers.
        String serial;

        // Lexmark
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_LEXMARK, "Lexmark");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // IETF standard printerMIB serial
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID, "std serial");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // HP Private MIB
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_HP_PRIV, "HP");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // Epson Private MIB
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_EPSON, "Epson");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // Ricoh Private MIB
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_RICOH, "Ricoh");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // Canon Private MIB
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_CANON, "Canon");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // OKI Private MIB
        serial = getDeviceSerialInternal(conn, SNMP_SERIAL_NUMBER_OID_OKI, "OKI");
        if (StringUtils.isNotBlank(serial)) {
            return serial;
        }

        // No OID gave a usable value; the caller gets an empty string here, never null.
        return StringUtils.EMPTY;
    }

    /**
     * Returns the trimmed value upper-cased with the US locale, or null when the value is not an
     * octet string, is blank, or the get fails. Get failures and ArrayIndexOutOfBoundsException
     * are logged at debug level and swallowed. IOException and the other declared SNMP exceptions
     * still propagate.
     */
    private static String getDeviceSerialInternal(final SNMPCommunicationInterface conn, final String oid, final String debugDesc) throws IOException, SNMPException, SNMPBadValueException {
        try {
            final SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, oid);
            if (!(obj instanceof SNMPOctetString)) {
                return null;
            }
            final String serial = LocaleUtils.upperCaseUSLocale(StringUtils.trimToEmpty(obj.toString()));
            if (!StringUtils.isNotBlank(serial)) {
                return null;
            }
            return serial;
        } catch (final SNMPGetException ge) {
            logger.debug("Unable to retrieve device serial number through SNMP ({}). OID: {} - {}", debugDesc, oid, ge.getMessage());
        } catch (final ArrayIndexOutOfBoundsException aioob) {
            logger.debug("Unable to retrieve device serial number through SNMP ({}). OID: {} - {}", debugDesc, oid, aioob.getMessage(), aioob);
        }
        return null;
    }

    /**
     * With doPublicFirst, the standard MIB result is kept unless it reports toner errors and the
     * private lookup actually produced toner data. Otherwise the private result is kept unless it
     * is empty or has errors and the standard lookup produced data. In both branches the preferred
     * source is returned as a last resort, even when it is empty or carries errors.
     */
    public static TonerInformation retrieveTonerInfoPublicPrivate(final SNMPCommunicationInterface conn, @Nullable final String printerType, final boolean doPublicFirst) throws IOException, SNMPException, SNMPBadValueException {
        if (doPublicFirst) {
            final TonerInformation publicTonerInfo = retrieveTonerInformation(conn, printerType);
            if (publicTonerInfo.hasTonerErrors()) {
                final TonerInformation privateTonerInformation = retrievePrivateTonerInformation(conn, printerType);
                if (privateTonerInformation.hasTonerInfo()) {
                    return privateTonerInformation;
                }
            }
            return publicTonerInfo;
        } else {
            // For a printer that is neither a Ricoh clone nor a Brother, the private lookup
            // returns an empty TonerInformation, so this branch always falls through to the
            // standard MIB query.
            final TonerInformation privateTonerInfo = retrievePrivateTonerInformation(conn, printerType);
            if (!privateTonerInfo.hasTonerInfo() || privateTonerInfo.hasTonerErrors()) {
                final TonerInformation publicTonerInformation = retrieveTonerInformation(conn, printerType);
                if (publicTonerInformation.hasTonerInfo()) {
                    return publicTonerInformation;
                }
            }
            return privateTonerInfo;
        }
    }

    /**
     * The vendor is chosen by case-insensitive substring match on printerType.
     * StringUtils.containsIgnoreCase returns false for a null printerType, so null leads to the
     * generic empty result. The Ricoh names are checked before "Brother", so a string containing
     * both is handled as Ricoh.
     */
    public static TonerInformation retrievePrivateTonerInformation(final SNMPCommunicationInterface conn, @Nullable final String printerType) throws IOException, SNMPException, SNMPBadValueException {
        final String[] ricohClones = {"Ricoh", "Gestetner", "Infotec", "Nashuatec", "Lanier", "NRG"};
        for (final String printer : ricohClones) {
            if (StringUtils.containsIgnoreCase(printerType, printer)) {
                return retrieveRicohTonerInformation(conn);
            }
        }

        if (StringUtils.containsIgnoreCase(printerType, "Brother")) {
            return retrieveBrotherTonerInformation(conn);
        }

        // Generic printer so return an empty toner info that has no toner info
        return new TonerInformation(new Date());
    }

    /**
     * Parses one octet string of packed records until an id of 0xff or the end of the data. Only
     * records with a non-zero flag and a value length of 1 to 4 bytes are decoded; each value is
     * read as a big-endian integer and mapped to a colour by its id. Ids with no case are skipped.
     */
    private static TonerInformation retrieveBrotherTonerInformation(final SNMPCommunicationInterface conn) throws IOException, SNMPException, SNMPBadValueException {
        final TonerInformation ti = new TonerInformation(new Date());
        final SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, BROTHER_INFO_MAINTENANCE_OID);
        if (!(obj instanceof SNMPOctetString)) {
            logger.debug("Brother maintenance info returned data of the wrong type");
            return ti;
        }
        final SNMPOctetString str = (SNMPOctetString) obj;
        // An octet string's value is taken here as a raw byte array, which the loop below walks
        // record by record.
        final byte[] data = (byte[]) str.getValue();
        // Each record is: id, flag, length, then 'length' bytes of value
        int len;
        // The step len + 3 skips the id, flag and length bytes plus the value. len is assigned
        // before every continue, so skipped records still advance correctly. The break on 0xff
        // happens before len is read, so an uninitialised len is never used.
        for (int i = 0; i < data.length-1; i += len + 3) {
            // The id is masked to 0..255 so the 0xff terminator and ids such as 0x81 compare as
            // unsigned. The flag and length below are not masked.
            final int id = data[i] & 0xff;
            if (id == 0xff) {
                break;
            }
            final int flag = data[i+1];
            len = data[i+2];

            logger.debug("Processing Brother maintenance data: id = {} flag = {} len = {}", Integer.toHexString(id), Integer.toHexString(flag), Integer.toHexString(len));
            if (flag == 0) {
                // Not useful data
                continue;
            }

            if (len > 4) {
                logger.debug("Ignoring data with length: {}", len);
                continue;
            }

            // The value is right-aligned into four zero bytes so Ints.fromByteArray reads it as
            // big-endian. For example, len 2 with bytes 0x00 0x32 fills positions 2 and 3, giving
            // 50.
            final byte[] intData = {0,0,0,0};

            System.arraycopy(data, i+3, intData, 4-len, len);

            final double value = Ints.fromByteArray(intData);

            logger.debug("Brother toner value = {}", value);

            switch (id) {

                // Brother simplified model toner. This reports variable levels of toner remaining but each level has a range that it represents.
                case 0x31:{
                    // A simplified reading is stored only when the colour has no value yet and the
                    // raw value is at most 4. Because the exact-level cases below overwrite
                    // unconditionally, an exact reading wins whichever order the records arrive
                    // in.
                    if (!ti.getTonerPercent(TonerInformation.TonerColor.Black).isPresent() && value <= 4) {
                        logger.debug("Extracting Brother simplified black toner: {}", value);
                        ti.setTonerPercent(TonerInformation.TonerColor.Black, brotherSimpleModelToPercent(value));
                    }
                    break;
                }
                case 0x32:{
                    if (!ti.getTonerPercent(TonerInformation.TonerColor.Cyan).isPresent() && value <= 4) {
                        logger.debug("Extracting Brother simplified cyan toner: {}", value);
                        ti.setTonerPercent(TonerInformation.TonerColor.Cyan, brotherSimpleModelToPercent(value));
                    }
                    break;
                }
                case 0x33:{
                    if (!ti.getTonerPercent(TonerInformation.TonerColor.Magenta).isPresent() && value <= 4) {
                        logger.debug("Extracting Brother simplified magenta toner: {}", value);
                        ti.setTonerPercent(TonerInformation.TonerColor.Magenta, brotherSimpleModelToPercent(value));
                    }
                    break;
                }
                case 0x34:{
                    if (!ti.getTonerPercent(TonerInformation.TonerColor.Yellow).isPresent() && value <= 4) {
                        logger.debug("Extracting Brother simplified yellow toner: {}", value);
                        ti.setTonerPercent(TonerInformation.TonerColor.Yellow, brotherSimpleModelToPercent(value));
                    }
                    break;
                }

                // Here the value is scaled by 10000. For example, bytes 00 00 13 88 give 5000,
                // which is stored as 0.5, while the log shows 50.
                case 0x6f:{
                    logger.debug("Extracting Brother black toner: {}", value/100);
                    ti.setTonerPercent(TonerInformation.TonerColor.Black, value/10000);
                    break;
                }
                case 0x70:{
                    logger.debug("Extracting Brother cyan toner: {}", value/100);
                    ti.setTonerPercent(TonerInformation.TonerColor.Cyan, value/10000);
                    break;
                }
                case 0x71:{
                    logger.debug("Extracting Brother magenta toner: {}", value/100);
                    ti.setTonerPercent(TonerInformation.TonerColor.Magenta, value/10000);
                    break;
                }
                case 0x72:{
                    logger.debug("Extracting Brother yellow toner: {}", value/100);
                    ti.setTonerPercent(TonerInformation.TonerColor.Yellow, value/10000);
                    break;
                }

                // The v2 records are scaled by 100, so a raw 50 is stored as 0.5.
                case 0x81:{
                    logger.debug("Extracting Brother black toner v2: {}", value);
                    ti.setTonerPercent(TonerInformation.TonerColor.Black, value/100);
                    break;
                }
                case 0x82:{
                    logger.debug("Extracting Brother cyan toner v2: {}", value);
                    ti.setTonerPercent(TonerInformation.TonerColor.Cyan, value/100);
                    break;
                }
                case 0x83:{
                    logger.debug("Extracting Brother magenta toner v2: {}", value);
                    ti.setTonerPercent(TonerInformation.TonerColor.Magenta, value/100);
                    break;
                }
                case 0x84:{
                    logger.debug("Extracting Brother yellow toner v2: {}", value);
                    ti.setTonerPercent(TonerInformation.TonerColor.Yellow,value/100);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        return ti;
    }

    /**
     * Maps a simplified level to a fraction: 1 gives 1.0, 2 gives 0.01, and any other value,
     * including 0, 3 and 4, gives 0.
     */
    private static double brotherSimpleModelToPercent(final double value) {
        if (value == 1) {
            return 1;
        }
        if (value == 2) {
            return .01;
        }
        return 0;
    }

    /**
     * Walks the Ricoh toner table, picks the colour from the key's last index (.1 black, .2 cyan,
     * .3 magenta, .4 yellow) and stores the value divided by 100. Rows with any other suffix are
     * ignored. An empty table yields an empty TonerInformation rather than an error.
     */
    private static TonerInformation retrieveRicohTonerInformation(final SNMPCommunicationInterface conn) throws IOException, SNMPException, SNMPBadValueException {
        final TonerInformation ti = new TonerInformation(new Date());
        final Map<String, SNMPObject> ricohToner = SNMPUtils.fetchSNMPTable(conn, RICOH_TONER_PREFIX);

        if (ricohToner.size() == 0) {
            logger.debug("No Ricoh private printer SNMP toner/ink data. Unable to retrieve SNMP toner levels.");
            return ti;
        }

        for (final Entry<String, SNMPObject> e : ricohToner.entrySet()) {
            // The value is assumed to be a Number; any other SNMP value type would throw a
            // ClassCastException here.
            double val = ((Number) e.getValue().getValue()).intValue();
            final String key = e.getKey();
            // The -100 marker becomes 5, so it is stored as 0.05. Any other value, including other
            // negatives, is divided by 100 unchanged; for example, 80 gives 0.8.
            if (val == -100) { // 0 to 10% are the same value (usually 10%)
                logger.debug("Mapping -100 to 5 (actually 1%-10%)");
                val = 5;
            }
            final double toner =  val/100;
            if (key.endsWith(".1")) {
                logger.debug("Setting ricoh black toner: {}", toner);
                ti.setTonerPercent(TonerInformation.TonerColor.Black, toner);
            } else if (key.endsWith(".2")) {
                logger.debug("Setting ricoh cyan toner: {}", toner);
                ti.setTonerPercent(TonerInformation.TonerColor.Cyan, toner);
            } else if (key.endsWith(".3")) {
                logger.debug("Setting ricoh magenta toner: {}", toner);
                ti.setTonerPercent(TonerInformation.TonerColor.Magenta, toner);
            } else if (key.endsWith(".4")) {
                logger.debug("Setting ricoh yellow toner: {}", toner);
                ti.setTonerPercent(TonerInformation.TonerColor.Yellow, toner);
            }
        }

        return ti;
    }

    /**
     * Fetches the supplies table, picks the toner rows by supply type, works out which row belongs
     * to which colour, then converts each row's level and capacity into a TonerLevel. Each step
     * that finds nothing logs and returns the TonerInformation as it stands, empty but carrying
     * the fetch time.
     */
    public static TonerInformation retrieveTonerInformation(final SNMPCommunicationInterface conn, @Nullable final String printerType) throws IOException, SNMPException, SNMPBadValueException {
        final TonerInformation tonerInformation = new TonerInformation(new Date());

        final Map<String, SNMPObject> markerSupplies = SNMPUtils.fetchSNMPTable(conn, SUPPLY_PREFIX);
        if (markerSupplies.size() == 0) {
            logger.debug("No standard printer SNMP toner/ink data. Unable to retrieve SNMP toner levels.");
            return tonerInformation;
        }

        final List<Integer> tonerIndexes = findTonerIndexes(markerSupplies);
        if (tonerIndexes.size() == 0) {
            logger.debug("Unable to find SNMP toner values in supply data: {}", markerSupplies);
            return tonerInformation;
        }

        Map<TonerColor, Integer> colorIndexes;
        // With a single toner row, no colour lookup is done and the row is assigned to Black.
        if (tonerIndexes.size() == 1) {
            // if only one toner then it's more than likely a black-only printer
            colorIndexes = new EnumMap<>(TonerColor.class);
            colorIndexes.put(TonerColor.Black, tonerIndexes.get(0));

        } else {
            // The colorant table is tried first, and the free-text description match is used only
            // when it yields no colours at all. A partial colorant match is not topped up from
            // descriptions.
            colorIndexes = findColorIndexesForStandardMIB(conn, markerSupplies, tonerIndexes);
            if (colorIndexes.size() == 0) {
                // Try to find the colours from the descriptions
                colorIndexes = findColorIndexesFromDescriptions(markerSupplies, tonerIndexes);
                if (colorIndexes.size() == 0) {
                    // we can't proceed without colour indexes
                    logger.debug("Unable to find SNMP color information from descriptions: {}", markerSupplies);
                    return tonerInformation;
                }
            }
        }

        final Map<TonerColor, TonerLevel> tonerLevels = getTonerLevels(markerSupplies, colorIndexes, printerType);
        if (tonerLevels.size() == 0) {
            logger.debug("Unable to determine toner color information. Color Indexes: {}, Toner data: {}", colorIndexes, markerSupplies);
            return tonerInformation;
        }

        for (final Entry<TonerColor, TonerLevel> e : tonerLevels.entrySet()) {
            tonerInformation.setTonerLevel(e.getKey(), e.getValue());
        }

        logger.debug("Retrieved toner info: {}", tonerInformation);

        return tonerInformation;
    }

    /**
     * Fetches the colorant value column as a second table and delegates to findColorIndexes. An
     * empty map is returned both when that table is empty and when no colour matched, which is
     * what triggers the description fallback in retrieveTonerInformation.
     */
    private static Map<TonerColor, Integer> findColorIndexesForStandardMIB(final SNMPCommunicationInterface conn, final Map<String, SNMPObject> markerSupplies, final List<Integer> tonerIndexes) throws IOException, SNMPException, SNMPBadValueException {
        final Map<String, SNMPObject> markerColorants = SNMPUtils.fetchSNMPTable(conn, COLORANT_COLOR_PREFIX);
        if (markerColorants.size() == 0) {
            logger.debug("No standard printer SNMP toner color data. Unable to retrieve SNMP toner levels. Toner Indexes: {}, Toner data: {}", tonerIndexes, markerSupplies);
            return Collections.emptyMap();
        }

        final Map<TonerColor, Integer> colorIndexes = findColorIndexes(markerSupplies, markerColorants, tonerIndexes);
        if (colorIndexes.size() == 0) {
            logger.debug("Unable to determine toner color information. Toner Indexes: {}, Color data: {}", tonerIndexes, markerColorants);
            return Collections.emptyMap();
        }

        return colorIndexes;
    }

    /**
     * For each toner row, the lower-cased description is matched against every colour name as a
     * whole word, so "black toner cartridge" maps to Black but "blackish" does not. The first
     * colour in enum order that matches wins for that row. If two rows match the same colour, the
     * later row replaces the earlier one in the map.
     */
    private static Map<TonerColor, Integer> findColorIndexesFromDescriptions(final Map<String, SNMPObject> markerSupplies, final List<Integer> tonerIndexes) {
        final Map<TonerColor, Integer> colorIndexes = new EnumMap<>(TonerColor.class);
        for (final Integer index : tonerIndexes) {
            final SNMPObject sval = getIndexedValue(markerSupplies, SUPPLY_DESC_PREFIX, index);
            if (sval == null) {
                continue;
            }
            final String desc = sval.toString().toLowerCase().trim();

            if (desc.length() > 0) {
                for (final TonerColor color : TonerColor.values()) {
                    final Pattern regex = Pattern.compile("\\b" + color.name().toLowerCase() + "\\b");
                    if (regex.matcher(desc).find()) {
                        colorIndexes.put(color, index);
                        break;
                    }
                }
            }
        }
        return colorIndexes;
    }

    /**
     * Collects supply indexes from the type column whose value is one of the accepted toner or ink
     * type codes. Order follows the map's iteration order. Keys whose remaining index is not all
     * digits are logged and skipped.
     */
    private static List<Integer> findTonerIndexes(final Map<String, SNMPObject> markerSupplies) {
        final List<Integer> indexes = new ArrayList<>();

        for (final Map.Entry<String, SNMPObject> e : markerSupplies.entrySet()) {
            if (e.getKey().startsWith(SUPPLY_TYPE_PREFIX)) {
                // The substring skips the prefix plus three characters, taking ".1." as the sub
                // index. For example, "...43.11.1.1.5.1.4" gives "4". A longer sub index such as
                // ".10." leaves a non-digit remainder, which falls into the else branch.
                String indexStr = e.getKey().substring(SUPPLY_TYPE_PREFIX.length()+3); // add 1 for dot and 2 for the .1 sub index.

                if (indexStr.matches("\\d+")) {
                    final int index = Integer.parseInt(indexStr);
                    final int val = ((Number) e.getValue().getValue()).intValue();

                    // Store any supply whose type is one of the accepted toner/ink types
                    if (val == 3 || val == 21 || val == 5 || val == 6 || val == 12) {
                        indexes.add(index);
                    }

                } else {
                    logger.debug("Unexpected supply type index: {} OID: {}", indexStr.length(), e.getKey());
                }
            }

        }
        return indexes;
    }

    /**
     * Looks up prefix.0.index and then prefix.1.index in the fetched table, returning the first
     * entry present or null. For example, the level column with index 3 checks
     * "...43.11.1.1.9.0.3" before "...43.11.1.1.9.1.3".
     */
    private static SNMPObject getIndexedValue(final Map<String, SNMPObject> snmpTable, final String prefix, Integer index) {
        for (int i = 0; i <= 1; i++) {
            final String oid = prefix + '.' + i + '.' + index;
            final SNMPObject obj = snmpTable.get(oid);
            if (obj != null) {
                return obj;
            }
        }
        logger.debug("Unable to find oid in table for oid: {}.?.{}", prefix, index);
        return null;
    }

    /**
     * @return contains (ToneColor, SNMP Index) as key and value respectively
     */
    private static Map<TonerColor, Integer> findColorIndexes(final Map<String, SNMPObject> markerSupplies, final Map<String, SNMPObject> markerColorants, final List<Integer> tonerIndexes) {
        final Map<TonerColor, Integer> r = new EnumMap<>(TonerColor.class);

        // For each toner index look up its colorant index in MarkerSupplies
        // 1.3.6.1.2.1.43.11.1.1.3 is the index table to prtMarkerColorant
        //
        // For each toner marker look-up prtMarkerColorant colour index to get the colour
        // 1.3.6.1.2.1.43.12.1.1.4  prtMarkerColorValue.1.index
        //

        loopToners:
        for (final Integer index : tonerIndexes) {

            // get the colorant index for the toner index
            SNMPObject sval = getIndexedValue(markerSupplies, SUPPLY_COLORANT_INDEX_PREFIX, index);
            // Rows without a colorant index or colour string are skipped, so such a toner gets no
            // colour here and no level later.
            if (sval == null) {
                continue;
            }
            // The colorant index read from the supplies row is used as the index into the colorant
            // table, which may differ from the supply index itself.
            final int colorantIndex = ((Number) sval.getValue()).intValue();

            // Find the colour string using the colorantIndex for the specified index
            sval = getIndexedValue(markerColorants, COLORANT_COLOR_PREFIX, colorantIndex);
            if (sval == null) {
                continue;
            }
            final String colorStr = sval.toString().toLowerCase().trim();

            // The colour string is compared with each colour's SNMP name, ignoring case. The
            // labelled continue moves straight to the next toner once a match is stored, so the
            // "unknown" log only runs when nothing matched.
            for (final TonerColor color : TonerColor.values()) {
                logger.debug("Comparing {} with {}", color.getSnmpColorName(), colorStr);
                if (color.getSnmpColorName().equalsIgnoreCase(colorStr)) {
                    r.put(color, index);
                    continue loopToners;
                }
            }

            logger.debug("Unknown SNMP color value: {}", colorStr);
        }

        return r;
    }

    /**
     * Each colour needs both a max-capacity and a level entry, or it is left out of the result
     * entirely. The first matching rule decides: a level of 0 gives 0.0 whatever the capacity,
     * then the Toshiba rule, then negative levels become errors, then an unusable capacity or a
     * level above capacity becomes an error. Otherwise the level is divided by the capacity.
     */
    private static Map<TonerColor, TonerLevel> getTonerLevels(final Map<String, SNMPObject> markerSupplies, final Map<TonerColor, Integer> colorIndexes, String printerType) {
        final Map<TonerColor, TonerLevel> tonerLevels = new EnumMap<>(TonerColor.class);
        for (final Map.Entry<TonerColor, Integer> e : colorIndexes.entrySet()) {
            final TonerColor color = e.getKey();
            final Integer index = e.getValue();

            SNMPObject sval = getIndexedValue(markerSupplies, SUPPLY_MAX_LEVEL_INDEX_PREFIX, index);
            if (sval == null) {
                continue;
            }

            final int maxValue = ((Number) sval.getValue()).intValue();

            sval = getIndexedValue(markerSupplies, SUPPLY_LEVEL_INDEX_PREFIX, index);
            if (sval == null) {
                continue;
            }
            int level = ((Number) sval.getValue()).intValue();
            if (level == 0) { // mark it in stored value explicitly, so the UI has something to show

                if (maxValue <= 0) {
                    logger.debug("Toner level is zero for color: {} ignoring the maxValue of {}", color.name(), maxValue);
                }
                tonerLevels.put(color, new TonerLevel(0.0));

            } else if (maxValue == SUPPLY_MAX_LEVEL_UNKNOWN &&
                    StringUtils.containsIgnoreCase(printerType, "Toshiba") &&
                    0<=level && level<=100) {

                logger.debug("Assuming that max capacity is really 100% as seen for Toshiba eB3");
                tonerLevels.put(color, new TonerLevel(level/100.0));

            } else if (level < 0) {
                // A level of -3 becomes LEVEL_SOME_TONER, while -1, -2 and any other negative
                // value become LEVEL_UNKNOWN through the orElse.
                final TonerLevelError error = getTonerLevelError(level).orElse(LEVEL_UNKNOWN);
                tonerLevels.put(color, new TonerLevel(error));
                logger.debug("Unknown toner level for color: {}, MaxVal: {} {}, Level: {}, Error: {}", color.name(), maxValue, getTonerLevelErrorDesc(maxValue), level, getTonerLevelErrorDesc(level));
                continue;

            } else {
                // A positive level with a capacity of zero or below cannot be turned into a
                // fraction, so the capacity is recorded as unknown instead.
                if (maxValue <= 0) {
                    tonerLevels.put(color, new TonerLevel(CAPACITY_UNKNOWN));
                    logger.debug("Unknown max toner level for color: {}, MaxVal: {} {}, Level: {}, Error: {}", color.name(), maxValue, getTonerLevelErrorDesc(maxValue), level, CAPACITY_UNKNOWN.toString());
                    continue;

                } else if (level > maxValue) {
                    tonerLevels.put(color, new TonerLevel(LEVEL_UNKNOWN));
                    logger.debug("Level is greater than capacity for color: {}, MaxVal: {}, Level: {}, Error: {}", color.name(), maxValue, level, LEVEL_UNKNOWN.toString());
                    continue;

                } else {
                    // Both values are positive and level is at most maxValue, so the fraction lies
                    // in (0, 1]. For example, level 300 with capacity 1200 gives 0.25.
                    tonerLevels.put(color, new TonerLevel((((double)level) / maxValue)));
                }
            }

            // This summary log is reached only by the non-error branches, since the error branches
            // continue past it, and it prints only when the stored level has a percent.
            if (logger.isDebugEnabled()) {
                final NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(1);
                nf.setMinimumFractionDigits(1);
                if (tonerLevels.get(color).getPercent().isPresent()) {
                    logger.debug("Color: {}, level: {}, max: {}, stored_value: {}%", color.name(), level, maxValue, nf.format(tonerLevels.get(color).getPercent().get()));
                }
            }
        }
        return tonerLevels;
    }

    /**
     * Translates the negative sentinel levels noted on SUPPLY_LEVEL_INDEX_PREFIX into
     * TonerLevelError values. Zero, positive numbers and other negatives give an empty Optional.
     */
    public static Optional<TonerLevelError> getTonerLevelError(final int level) {
        if (level == -1) {
            return Optional.of(TonerLevelError.LEVEL_UNKNOWN); // other
        } else if (level == -2) {
            return Optional.of(TonerLevelError.LEVEL_UNKNOWN); // unknown
        } else if (level == -3) {
            return Optional.of(TonerLevelError.LEVEL_SOME_TONER); // at least one is left
        }
        return Optional.empty();
    }

    /**
     * Gives a short label for the same sentinel values and is used only to make debug logs
     * readable; any other value yields an empty string.
     */
    private static String getTonerLevelErrorDesc(final int v) {
        if (v == -1) {
            return "(other)";
        } else if (v == -2) {
            return "(unknown)";
        } else if (v == -3) {
            return "(some supply)";
        } else {
            return "";
        }
    }

    private PrinterSNMPUtils() { /* prevent instantiation */ }

}
