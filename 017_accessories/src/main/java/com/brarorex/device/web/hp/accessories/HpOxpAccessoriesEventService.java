package com.brarorex.device.web.hp.accessories;

import com.google.common.annotations.VisibleForTesting;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles the HP OXP accessories callbacks: {@code OwnedAccessoryEvent} and {@code HidReportEvent} data.
 */
public abstract class HpOxpAccessoriesEventService {
    private static final Logger logger = LoggerFactory.getLogger(HpOxpAccessoriesEventService.class);

    public static final String CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY = "hp-oxpd.card-swipe-unsuccessful";

    /**
     * Order most closely matches order in USB HID Keyboard Usage Table in the official HID specs,
     * the index of the array corresponds to the scan code in the HID report buffer.
     * {@link #USB_HID_KBD_RETURN} being the special exception as handled in {@link #decodeTwnCardReader}
     */
    public static final char[] HID_KEYS = {
    };

    /**
     * Shift keys for states shifted if shift key is pressed.
     * Order most closely matches order in USB HID Keyboard Usage Table in the official HID specs,
     * the index of the array corresponds to the scan code in the HID report buffer.
     * {@link #USB_HID_KBD_RETURN} being the special exception as handled in {@link #decodeTwnCardReader}
     */
    public static final char[] HID_SHIFT_KEYS = {
    };

    /**
     * Return character represented by Usage ID 0x28 - Return.
     * @see <a href="https://www.usb.org/sites/default/files/documents/hut1_12v2.pdf">USB Usage Tables</a>
     * Section: 10 Keyboard/Keypad
     */
    public static final byte USB_HID_KBD_RETURN = 0x28;

    /**
     * Return character represented in bytes (US-ASCII - a byte per character).
     * @see <a href="https://www.asciitable.com/index/asciifull.gif">ASCII Table Latin - Full</a>
     */
    public static final byte ASCII_CARRIAGE_RETURN = 0x0D;

    public static final int ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS = 1825;

    public static final int ACCESSORIES_OPEN_ATTEMPT = 5;

    public static final int TWN_CARD_INCOMPLETE = 0;
    public static final int TWN_CARD_COMPLETE = 1;
    public static final int TWN_CARD_COMPLETE_PENDING = 2;

    public static class CardNumberReading {
        private static final int MAX_CARD_LENGTH = 80;

        public final StringBuffer cardData = new StringBuffer(MAX_CARD_LENGTH);
        public long lastOrdinal;
        public int cardCompleteStatus;
        public boolean zeroAfterDigit;

        public CardNumberReading(final long ordinal) {
            lastOrdinal = ordinal;
            cardCompleteStatus = TWN_CARD_INCOMPLETE;
            zeroAfterDigit = false;
        }

        public void clearCardRead() {
            cardData.setLength(0);
            cardCompleteStatus = TWN_CARD_INCOMPLETE;
            zeroAfterDigit = false;
        }
    }

    /**
     * Register <code>String key --> String ContextId</code> for each accessory.
     */
    private final Map<String, String> accessoriesContextIdPerKey = new ConcurrentHashMap<>();
    protected final Map<String, CardNumberReading> cardReadingStateMap = new ConcurrentHashMap<>();
    private final HpAuthenticationState authState;
    protected final ExtDeviceAPI extDeviceAPI;
    private final EventBus eventBus;

    @Autowired
    public HpOxpAccessoriesEventService(
            final HpAuthenticationState authState,
            final ExtDeviceAPI extDeviceAPI,
            final EventBus eventBus
    ) {
        this.authState = authState;
        this.extDeviceAPI = extDeviceAPI;
        this.eventBus = eventBus;

        logger.debug("HP OXP IAccessoriesServiceCallback endpoint initialized");
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Generate a unique key based on the deviceId and the accessory type.
     *
     * @param vendorId      the vendor ID of the accessory
     * @param productId     the product ID of the accessory
     * @param serialNumber  the serial number of the accessory
     * @param deviceId      the device ID
     * @return a unique key based on the deviceId and the accessory type
     */
    protected String createAccessoryKey(final int vendorId, final int productId, @Nullable final String serialNumber, final long deviceId) {
        return deviceId + ":" + vendorId + ":" + productId + ":" + serialNumber;
    }

    /**
     * Register a MfD provide accessory context id for a specific accessory type.
     *
     * @param deviceId the device Id value
     * @param vendorId the vendor Id value
     * @param productId the product Id value
     * @param serialNumber the serial number of the accessory
     * @param contextId   the accessories contextId
     */
    protected void addAccessoriesContextId(final long deviceId, final int vendorId, final int productId, @Nullable final String serialNumber, final String contextId) {
        if (contextId != null) {
            String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
            logger.debug("Registering accessory key {} with contextId {}", key, contextId);
            accessoriesContextIdPerKey.put(key, contextId);
        }
    }

    /**
     * Unregister a MfD provide accessory context id for a specific accessory type.
     * @param deviceId the device Id value
     * @param vendorId the vendor Id value
     * @param productId the product Id value
     * @param serialNumber the serial number of the accessory
     * @param contextId   the accessories contextId
     */
    protected void removeAccessoriesContextId(final long deviceId, final int vendorId, final int productId, @Nullable final String serialNumber, final String contextId) {
        if (contextId != null) {
            String currentContextID = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
            if (contextId.equals(currentContextID)) {
                String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
                accessoriesContextIdPerKey.remove(key);
                logger.debug("Unregistering accessory key {} with contextId {}", key, contextId);
            } else {
                logger.debug("Will not unregister accessory with contextId {} because it is different from current {}", contextId, currentContextID);
            }
        }
    }

    /**
     * Important: This method is package-protected only to make it testable.
     *
     * @param deviceId the device Id value
     * @param vendorId the vendor Id value
     * @param productId the product Id value
     * @param serialNumber the serial number of the accessory
     * @return the registered contextId, or null if none
     */
    String getAccessoriesContextIds(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
        return accessoriesContextIdPerKey.get(key);
    }

    @VisibleForTesting
    void cleanAccessoriesContextIds() {
        accessoriesContextIdPerKey.clear();
    }

    public void cleanAccessoriesContextIds(long deviceId) {
        logger.debug("Removing all accessory contextIds for device {}", deviceId);
        accessoriesContextIdPerKey.keySet().forEach(key -> {
            if (key.startsWith(deviceId + ":")) {
                accessoriesContextIdPerKey.remove(key);
            }
        });
    }

    private CardNumberReading getCardReadingState(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
        CardNumberReading cardNumberReading = cardReadingStateMap.get(key);
        if (cardNumberReading == null) {
            cardNumberReading = new CardNumberReading(0);
            cardReadingStateMap.put(key, cardNumberReading);
        }
        return cardNumberReading;
    }

    private void cardReadingClearWithoutOrdinalReset(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
        CardNumberReading cardReadingStates = cardReadingStateMap.get(key);
        if (cardReadingStates != null) {
            logger.debug("cardReadingClearWithoutOrdinalReset for key {}", key);
            cardReadingStates.clearCardRead();
        }
    }

    /**
     * Method called from the web service endpoint to register <code>String key --> String ContextId</code>.
     * It is used to create a card reader accessory client for a specific accessory.
     *
     * @param event the {@link OwnedAccessoryEventData} event object provided via SOAP protocol
     */
    protected void handleOxpOwnedAccessoryEvent(OwnedAccessoryEventData event) {
        logger.debug("ownedAccessoryEvent eventData: {}", event);
        String accessoryContextId = event.getAccessoryContextId();
        OwnedAccessoryEventCode eventCode = event.getEventCode();
        int vendorId = event.getVendorId();
        int productId = event.getProductId();
        String serialNumber = event.getSerialNumber();

        if (event.getServerContextId() == null && eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
            logger.debug("Received CONTEXT_REVOKED where serverContextId is null, ignoring the event {}", event);
            return;
        }

        long deviceId = deviceIdOf(event.getServerContextId());
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // always clear out the partial card data
        invalidateCardReading(deviceId, vendorId, productId, serialNumber);

        if (device.isStopRequested()) {
            logger.debug("Device is stopped for deviceId{}. No need to configure or start reading.", deviceId);
            return;
        }

        final AuthenticationOptions options = extDeviceAPI.getAuthenticationOptions(deviceId);
        if (!options.isAllowLoginByCard()) {
            logger.debug("Swipe card disabled for deviceId {}. No need to configure or start reading.", deviceId);
            return;
        }

        if (eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
            removeAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
        } else {
            addAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
        }

        if (eventCode == OwnedAccessoryEventCode.CONTEXT_CREATED || eventCode == OwnedAccessoryEventCode.CONTEXT_RESENT) {
            if (isAccessoryReadyToOpen(device)) {
                attemptToOpenAccessory(accessoryContextId, deviceId, device);
                if (isConfigurationRequired(device, vendorId, productId)) {
                    // short delay before configuring the HP card reader
                    try {
                        sleepForTwoSecond();
                    } catch (InterruptedException e) {
                        logger.error("Failed to delay the execution to configure HID card reader", e);
                        Thread.currentThread().interrupt();
                    }

                    device.configureCommonCardReader(accessoryContextId);
                }
                device.hidRestartReading(vendorId, productId, serialNumber, accessoryContextId, false);
            } else {
                logger.error("Failed to open the accessory because it wasn't ready for deviceId={}, accessoryContextId={}, vendorId={}, productId={}", deviceId, accessoryContextId, vendorId, productId);
            }
        }
        logger.debug("ownedAccessoryEvent complete for deviceId={}, accessoryContextId={}, eventCode={}, vendorId={}, productId={}, serialNumber={}", deviceId, accessoryContextId, eventCode, vendorId, productId, serialNumber);
    }


    private void attemptToOpenAccessory(String accessoryContextId, long deviceId, HpOxpEntExtDevice device) {
        for (int attempt = 0; attempt < ACCESSORIES_OPEN_ATTEMPT; attempt = attempt + 1) {
            try {
                device.hidOpen(accessoryContextId);
                logger.debug("Successfully open HID accessory for device: {} attempt no: {}", deviceId, attempt);
                break;
            } catch (Exception e) {
                logger.debug("Failed to open HID accessory for device: {} attempt no: {}, Reason: ", deviceId, attempt, e);
                if (attempt + 1 == ACCESSORIES_OPEN_ATTEMPT) {
                    logger.debug("Failed to open HID accessory for device: {} attempt no: {}, changing the device status to error, Reason: ", deviceId, attempt, e);
                    device.updateDeviceStatusWithCardReaderException(e);
                }
            }
            try {
                TimeUnit.SECONDS.sleep(5);
                logger.debug("Wait for 5 sec till next open HID accessory for device: {}", deviceId);
            } catch (final InterruptedException ie) {
                logger.error("Failed to delay the open HID accessory for device: {}", deviceId, ie);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Method called from the web service endpoint to translate {@code HidReport} into card number
     * and log the user in or out.
     *
     * @param event the {@link HidReportEventData} event object provided via SOAP protocol
     */
    protected void handleOxpReportEvent(final HidReportEventData event) {
        long ordinal = event.getOrdinal();
        int vendorId = event.getVendorId();
        int productId = event.getProductId();
        String serialNumber = event.getSerialNumber();
        long deviceId = deviceIdOf(event.getServerContextId());
        CardNumberReading reading = getCardReadingState(deviceId, vendorId, productId, serialNumber);

        logger.debug("hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}", event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);

        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        Optional<String> fullCardNumber;

        try {
            fullCardNumber = readCardNumber(event, reading);
        } catch (IllegalArgumentException unexpectedOrdinal) {
            logger.warn("Unsuccessful card read due to missing hidReportEvent delivery. Restarting card reader. deviceId={}", deviceId);

            resetCardReading(deviceId, vendorId, productId, serialNumber, device, false);

            if (!device.isKioskModeEnabled()) {
                device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
            }

            logger.info("Card reader restarted after missing hidReportEvent. User needs to swipe their card again. deviceId={}", deviceId);

            // abort and let the user swipe again
            return;
        }

        fullCardNumber.ifPresentOrElse(cardNumber -> {

            if (isTruncatedRead(event)) {
                logger.warn("Detected truncated card number for deviceId: {}, ignoring", deviceId);
                cardReadingClearWithoutOrdinalReset(deviceId, vendorId, productId, serialNumber);
                return;

            }

            logger.debug("Complete Card Number read, deviceId: {}", deviceId);

            if (!device.isHIDRestartSkipped()) {
                resetCardReading(deviceId, vendorId, productId, serialNumber, device, true);
            }

            if (isLoggedIn(deviceId)) {
                logger.debug("Logged in already on deviceId: {}. Card swipe logging out.", deviceId);
                device.logoutUsingAuthContext();
            } else {
                logger.debug("Login on device {} with card swipe", deviceId);
                startLoginProcess(cardNumber, device);
            }

        }, () -> logger.debug("Report event processed, card number not complete"));

    }

    /**
     * For card readers other than the HP common and Kofax readers, a completed card number
     * whose event ordinal is not 1 is treated as truncated.
     */
    private boolean isTruncatedRead(HidReportEventData event) {
        if(isHpCommonCardReader(event.getVendorId(), event.getProductId())  || isKofaxCardReader(event.getVendorId(), event.getProductId())) {
            return false;
        }
        return event.getOrdinal() != 1;
    }

    private void invalidateCardReading(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        String key = createAccessoryKey(vendorId, productId, serialNumber, deviceId);
        CardNumberReading cardReadingStates = cardReadingStateMap.remove(key);
        if (cardReadingStates != null) {
            logger.debug("Removed card reading state for key {}", key);
        }
    }

    private void resetCardReading(final long deviceId, final int vendorId, final int productId, final String serialNumber, final HpOxpEntExtDevice device, final boolean quickRestart) {
        String contextId = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
        if( contextId != null && !contextId.isEmpty()) {
            invalidateCardReading(deviceId, vendorId, productId, serialNumber);
            device.hidRestartReading(vendorId, productId, serialNumber, contextId, quickRestart);
            return;
        }

        logger.debug("Missing accessory contextId for device: {} vendorId: {} productId: {} serialNumber: {}. Can't process card swipe. Re-registering card reader to get accessoryContextId.",
                deviceId, vendorId, productId, Optional.ofNullable(serialNumber).orElse("<null>"));

        device.registerCardReader(vendorId, productId);
        invalidateCardReading(deviceId, vendorId, productId, serialNumber);

        if (!device.isKioskModeEnabled()) {
            device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
        }
    }

    private void startLoginProcess(final String cardNumber, final HpOxpEntExtDevice device) {
        final long deviceId = device.getDeviceId();
        logger.debug("Card swipe starting login process, deviceId={}...", deviceId);
        authState.setCardNumberPerDevice(deviceId, cardNumber);
        device.startLoginProcess(cardNumber);
    }

    /**
     * Check if a login context already exists for this device.
     * If so then the user is logged in already.
     *
     * @param deviceId is the current device Id
     * @return true if user is logged in on a device (i.e. a login context exists for this device); otherwise false.
     */
    private boolean isLoggedIn(final long deviceId) {
        return authState.getAuthInfoPerDevice(deviceId).isPresent();
    }

    protected boolean isConfigurationRequired(final HpOxpEntExtDevice device, final int vId, final int pId) {
        final AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(device.getDeviceId());

        if (!authOptions.getHpCommonCardReaderConfig().isEnabled()) {
            return false;
        }

        if (isHpCommonCardReader(vId, pId)) {

            final Accessory cardReader = Stream.of(device.getAccessories()).filter(a -> a.getProductId() == pId && a.getVendorId() == vId).findFirst().orElse(null);

            if (cardReader != null && cardReader.getDescription() != null) {
                final String description = cardReader.getDescription();
                if (HpOxpAccessoriesClient.PRECONFIGURED_CARD_READERS.contains(description)) {
                    logger.debug("Ignoring HP card reader configuration for {}. Defaulting to configuration set on the device", description);
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    protected void sleepForTwoSecond() throws InterruptedException {
        TimeUnit.SECONDS.sleep(2);
    }

    /**
     * Validates the event ordinal, decodes the HID reports into the reading buffer
     * and returns the first completed card number, if any.
     * @param event HidReportEventData
     * @param reading CardNumberReading
     * @return the completed card number, or empty if the card number is not complete yet
     */
    private Optional<String> readCardNumber(final HidReportEventData event, final CardNumberReading reading) {
        validateAndUpdateOrdinal(event, reading);

        int vendorId = event.getVendorId();
        int productId = event.getProductId();

        String finalCardNumber = null;

        final boolean hpCommonCardReader = isHpCommonCardReader(vendorId, productId);
        final boolean kofaxMultiCardReader = isKofaxCardReader(vendorId, productId);

        logger.debug("Determined card reader type: {}, vendorId={}, productId={}", getCardReaderTypeName(hpCommonCardReader, kofaxMultiCardReader), vendorId, productId);

        for (final HidReport hidReport : event.getReports().getHidReport()) {
            byte[] reportData = hidReport.getData();

            final StringBuffer cardDataBuffer = reading.cardData;
            final boolean finishedReading;

            if (hpCommonCardReader) {
                finishedReading = decodeHpCommonCardReader(reportData, cardDataBuffer);
            } else if (kofaxMultiCardReader) {
                finishedReading = decodeKofaxCardReader(reportData, cardDataBuffer);
            } else {
                finishedReading = decodeTwnCardReader(reportData, cardDataBuffer, reading);
            }

            if (finishedReading) {
                if (finalCardNumber == null) {
                    finalCardNumber = cardDataBuffer.toString();
                } else {
                    logger.debug("Multiple card numbers completed in one report event, ignoring the additional number: {}", cardDataBuffer);
                }
                reading.clearCardRead();
            }
        }

        return Optional.ofNullable(finalCardNumber);
    }

    private void validateAndUpdateOrdinal(final HidReportEventData event, final CardNumberReading reading) {
        long actualOrdinal = event.getOrdinal();
        long expectedOrdinal = reading.lastOrdinal + 1;
        if (actualOrdinal != expectedOrdinal) {
            throw new IllegalArgumentException("Missing HID report event; expected: " + expectedOrdinal + ", actual: " + actualOrdinal);
        }
        reading.lastOrdinal++;
    }

    /**
     * Decodes HidReport data from an HP common card reader, one ASCII character per byte,
     * until a carriage return is read.
     * @param reportData byte array from HidReport
     * @param cardDataBuffer buffer to store read characters
     * @return true if a carriage return was read, i.e. the card number is complete
     */
    public static boolean decodeHpCommonCardReader(final byte[] reportData, final StringBuffer cardDataBuffer) {
        for (byte report : reportData) {
            // Here we read only one byte, so all characters are bytes as they are one byte long
            // CR is also represented by one byte
            if (report == ASCII_CARRIAGE_RETURN) {
                return true;
            }
            logger.debug("HPCommon - read {}", (char) report);
            cardDataBuffer.append((char) report);
        }

        return false;
    }

    /**
     * This method intended to decode successful reports from a Kofax Multi reader.<br>
     * <br>
     * BRP Frame:<br>
     * Byte 1 - Format Flag<br>
     *           Must = 12<br>
     * Bytes 2-3 - Command Code<br>
     *           Must = 1281<br>
     * Bytes 4-5 - Length of data<br>
     * Bytes 6-n - BRP message<br>
     * <br>
     * BRP Message (byte 6 refers to the first byte of the BRP Frame.<br>
     * Byte 6 - Message Type<br>
     * Byte 7 - Length of Value<br>
     * Bytes 8-n - Value<br>
     * <br>
     * If Message Type is 0x00, the value field will be data for that input format.<br>
     * If Message Type is in the range 0x01 to 0xFF, the value is not data but a status message.
     * @param data raw data from HID report data
     * @param cardDataBuffer buffer to store data in current round
     * @return return true if "card read" process is completed successfully
     */
    public static boolean decodeKofaxCardReader(final byte[] data, final StringBuffer cardDataBuffer) {
        // BRP length - Stored as 16-bit, low byte first
        int payloadLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);

        int maxReadableLength = data.length - 2; // take off 1st 2 bytes

        if (payloadLength < 1 || payloadLength > maxReadableLength) {
            // something is wrong
            // we're either asking for too much data or none at all
            return false;
        }

        byte[] brpFrameData = new byte[payloadLength];
        System.arraycopy(data, 2, brpFrameData, 0, payloadLength);

        // Format Flag
        // 0x00 Binary Data (Discard)
        // 0x01 Magnetic Stripe including start, end and LRC
        // 0x02 Magnetic Stripe starting from first track ending with the LRC (Discard start/end)
        // 0x03 Magnetic Stripe starting from first track ending with the LRC (Discard start/end, discard LRC)
        // 0x04 Magnetic Stripe including start, end and LRC (Output LRC error with ~ sign)
        // 0x07 Magnetic Stripe starting from first track ending with the LRC (Discard start/end, discard LRC, output LRC error with ~ sign)
        // 0x0A Magnetic Stripe including start, end and LRC (swap track 2 and 3)
        // 0x0F Magnetic Stripe starting from first track ending with the LRC (Discard start/end, discard LRC, swap track 2 and 3)
        // 0x0C Binary Mode. This format flag is unique for KSCT devices e.g. Kofax Multi.
        int formatFlags = (brpFrameData[0] & 0xFF);
        if (formatFlags != 0x0C) {
            // Should be 12 for binary format
            logger.debug("Unexpected Format Flag: {}", formatFlags);
            return false;
        }

        // Unsigned 16-bit (high byte first)
        int cmdCode = ((brpFrameData[1] & 0xFF) << 8) | (brpFrameData[2] & 0xFF);
        if (cmdCode != 1281) {
            // Only event data
            logger.debug("Unexpected Command Code: {}", cmdCode);
            return false;
        }

        // Data Length, Is stored as a 16-bit
        int lengthLow = brpFrameData[3] & 0xFF;
        int lengthHigh = brpFrameData[4] & 0xFF;
        int messageDataLength = (lengthHigh << 8) | (lengthLow);

        // check for valid value
        maxReadableLength = brpFrameData.length - 5;
        if (messageDataLength < 1 || messageDataLength > maxReadableLength) {
            // something is wrong
            // we're either asking for too much data or none at all
            return false;
        }

        byte[] messageData = new byte[messageDataLength];
        System.arraycopy(brpFrameData, 5, messageData, 0, messageDataLength);

        // Value from Kofax Multi Data Format
        // Information for Binary Mode messages:
        // 0x00 - Normal RFID data
        // 0x01 to 0xFF - Special messages, not data (i.e. status messages like reader offline or read timeout)

        int MsgType = messageData[0] & 0xFF;
        if (MsgType != 0x00) {
            // not normal RFID data
            return false;
        }

        int length = messageData[1] & 0xFF;

        // check for valid value
        maxReadableLength = messageData.length - 2;
        if (length < 1 || length > maxReadableLength) {
            // something is wrong
            // we're either asking for too much data or none at all
            return false;
        }

        byte[] valueData = new byte[length];
        System.arraycopy(messageData, 2, valueData, 0, length);

        String messageDataStr = new String(valueData, StandardCharsets.US_ASCII);
        logger.debug("", messageDataStr);
        cardDataBuffer.append(messageDataStr);

        return true;
    }

    /**
     * Decodes HID keyboard report data from a TWN card reader into the card data buffer.
     * @param data bytes received in the HID report data
     * @param cardDataBuffer StringBuffer to hold partial data (or complete data if method returns true)
     * @param reading other reading state information
     * @return true if complete card number has been read
     */
    public static boolean decodeTwnCardReader(final byte[] data, final StringBuffer cardDataBuffer, CardNumberReading reading) {
        // https://www.usb.org/sites/default/files/documents/hut1_12v2.pdf
        // See "HID Report", in "Section 10 Keyboard/Keypad" - "Page 53"

        // data[2] contains the key code.
        byte usageId = data[2];
        if (usageId == USB_HID_KBD_RETURN) {
            if (reading.zeroAfterDigit) {
                logger.debug("USB_HID_KBD_RETURN, zeroAfterDigit => reading.cardCompleteStatus = PENDING");
                // The card number might be complete, but wait whether the next character is a zero as well.
                reading.cardCompleteStatus = TWN_CARD_COMPLETE_PENDING;
                return false;
            } else {
                logger.debug("USB_HID_KBD_RETURN, not zeroAfterDigit => reading.cardCompleteStatus = TWN_CARD_COMPLETE");
                reading.cardCompleteStatus = TWN_CARD_COMPLETE;
                return true;
            }
        }
        else if ((data[0] & 2) == 2 && usageId < HID_SHIFT_KEYS.length) {
            // Left or Right Shift = 2 (Position 1)
            // https://www.usb.org/sites/default/files/documents/hut1_12v2.pdf
            // Table 7: HID Report
            // See "Page 58/Bit1".
            // Bit1 in data[0] indicates if Left Shift is pressed or not.

            char c = HID_SHIFT_KEYS[usageId];
            if (processReadChar(cardDataBuffer, reading, c)) {
                return true;
            }
        }
        else if (usageId < HID_KEYS.length) {
            char c = HID_KEYS[usageId];
            if (processReadChar(cardDataBuffer, reading, c)) {
                return true;
            }
        }

        logger.debug("reading.cardCompleteStatus = TWN_CARD_INCOMPLETE");

        // returning false, because we want to continue with reading
        reading.cardCompleteStatus = TWN_CARD_INCOMPLETE;
        return false;
    }

    private static boolean processReadChar(StringBuffer cardDataBuffer, CardNumberReading reading, char c) {
        if (c != 0) {
            logger.debug("", c);
            cardDataBuffer.append(c);
        } else {
            logger.debug("zeroAfterDigit = true");
            reading.zeroAfterDigit = true;
            if (reading.cardCompleteStatus == TWN_CARD_COMPLETE_PENDING) {
                logger.debug("zero, TWN_CARD_COMPLETE_PENDING => reading.cardCompleteStatus = TWN_CARD_COMPLETE");
                reading.zeroAfterDigit = false;
                reading.cardCompleteStatus = TWN_CARD_COMPLETE;
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the device id from the server context id.
     *
     * @param scid serverContextId contains the deviceId
     * @return the device id
     */
    public static long deviceIdOf(final String scid) {
        return HpServerContextId.from(scid, "accessories").deviceId;
    }

    private static String getCardReaderTypeName(boolean isHpCommonCardReader, boolean isKofaxCardReader) {
        if (isHpCommonCardReader) {
            return "HPCommon";
        }

        if (isKofaxCardReader) {
            return "";
        }

        return "";
    }

    public static boolean isHpCommonCardReader(int vendorId, int productId) {
        return (HpAccessoryEnum.HP_X3D03A.getVendorId() == vendorId && HpAccessoryEnum.HP_X3D03A.getProductId() == productId) ||
                (HpAccessoryEnum.RFID_805H3AKU.getVendorId() == vendorId && HpAccessoryEnum.RFID_805H3AKU.getProductId() == productId);
    }

    public static boolean isKofaxCardReader(int vendorId, int productId) {
        return HpAccessoryEnum.KOFAX_MULTI_READER.getVendorId() == vendorId && HpAccessoryEnum.KOFAX_MULTI_READER.getProductId() == productId;
    }


    protected boolean isAccessoryReadyToOpen(HpOxpEntExtDevice device) {
        return device.isAccessoriesClientAvailable();
    }
}
