/*
 * Handles accessory events from HP devices. An owned-accessory event resolves the device from the
 * server context id and drops any partial card reading. It then stores the accessory context id,
 * opens the HID reader with retries, optionally pushes the common card reader configuration, and
 * restarts reading. A HID report event must carry the next ordinal for its device; its reports are
 * fed into that device's CardNumberReading until a full number is decoded, after which reading
 * restarts and login begins with that number. Both paths share the context-id and card-reading
 * caches keyed by device id, and logout events from the event bus clear buffered card data.
 */
package com.brarorex.device.web.hp.pro.accessories;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.HpOxpProExtDevice;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesClient;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesEventService;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesEventService.CardNumberReading;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract: subclasses receive the transport-specific requests and pass translated events to the
 * protected handlers, and may override isAccessoryReadyToOpen.
 */
public abstract class HpOxpProAccessoriesEventService {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpProAccessoriesEventService.class);

    /**
     * maps deviceID to the context ID when accessory event occurs.
     */
    private final Cache<Long, String> accessoriesContextIdPerDevice =
            Caches.createCache(HpOxpAccessoriesEventService.ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS, TimeUnit.DAYS, false);
    /**
     * Per-device reading state holding the last accepted ordinal and the partial card data.
     * Entries are created lazily by getCardReadingState, and invalidating an entry discards the
     * stored ordinal along with the data.
     */
    protected final Cache<Long, CardNumberReading> cardReading = Caches.createCache();
    private final HpAuthenticationState authState;
    protected final ExtDeviceAPI extDeviceAPI;
    private final EventBus eventBus;

    @Autowired
    public HpOxpProAccessoriesEventService(final HpAuthenticationState authState,
            final ExtDeviceAPI extDeviceAPI, final EventBus eventBus) {
        this.authState = authState;
        this.extDeviceAPI = extDeviceAPI;
        this.eventBus = eventBus;
        logger.debug("HP OXP IAccessoriesServiceCallback endpoint initialized");
    }

    /**
     * Registering with the event bus is what lets clearOnLogout receive LogoutCompletedEvent;
     * destroy unregisters so delivery stops after teardown.
     */
    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Store the accessory context ID to be used for other operations related to
     * a specific accessory.
     *
     * @param deviceId  the device id associated with the accessory.
     * @param contextId the accessory's context ID.
     */
    protected void addAccessoriesContextId(final long deviceId, final String contextId) {
        // A null id is ignored, so any id stored earlier for the device stays in place.
        if (contextId != null) {
            accessoriesContextIdPerDevice.put(deviceId, contextId);
        }
    }

    /**
     * Returns null when no context id is held for the device; callers treat that as a reader that
     * cannot be restarted.
     */
    String getAccessoriesContextId(final long deviceId) {
        return accessoriesContextIdPerDevice.getIfPresent(deviceId);
    }

    /**
     * Cache.get with a loader stores a new CardNumberReading on first access, so every caller for
     * a device works on the same non-null object. A loader failure is rethrown as
     * ApplicationException.
     */
    private CardNumberReading getCardReadingState(final long deviceId) {
        try {
            return cardReading.get(deviceId, () -> new CardNumberReading(0L));
        } catch (ExecutionException ex) {
            throw new ApplicationException(ex.getCause());
        }
    }

    /**
     * Clears the card data and decoding flags but keeps lastOrdinal, so the next report event for
     * the device can still pass the ordinal check.
     */
    @Subscribe
    public void clearOnLogout(final LogoutCompletedEvent event) {
        cardReadingClearWithoutOrdinalReset(event.getDeviceId());
    }

    protected void handleOxpOwnedAccessoryEvent(OwnedAccessoryEventData event) {
        logger.debug("ownedAccessoryEvent eventData: {}", event);

        String accessoryContextId = event.getAccessoryContextId();
        OwnedAccessoryEventCode eventCode = event.getEventCode();
        int vendorId = event.getVendorId();
        int productId = event.getProductId();
        String serialNumber = event.getSerialNumber();

        // A revoked context without a server context id carries no device id, so it is dropped
        // before deviceIdOf is called.
        if (event.getServerContextId() == null && eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
            logger.debug("Received CONTEXT_REVOKED where serverContextId is null, ignoring the event {}", event);
            return;
        }

        long deviceId = HpOxpAccessoriesEventService.deviceIdOf(event.getServerContextId());
        // An unknown device throws IllegalArgumentException out of the handler.
        HpOxpProExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpProExtDevice.class)
              .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        //and clear any old card reading (softpin)...
        cardReading.invalidate(deviceId);

        // The reading was already invalidated above, so a stopped device or one without card login
        // still loses any stale partial reading.
        if (device.isStopRequested()) {
            logger.debug("Device is stopped for deviceId{}. No need to configure or start reading.", deviceId);
            return;
        }
        if (!extDeviceAPI.getAuthenticationOptions(deviceId).isAllowLoginByCard()) {
            logger.debug("Swipe card disabled for deviceId {}. No need to configure or start reading.", deviceId);
            return;
        }

        // The context id is stored only after the stop and card-login checks pass.
        addAccessoriesContextId(deviceId, accessoryContextId);

        // Only created or resent contexts open, configure and restart the reader. Other codes,
        // such as a revoke that does carry a server context id, just record the id and log.
        if (eventCode == OwnedAccessoryEventCode.CONTEXT_CREATED || eventCode == OwnedAccessoryEventCode.CONTEXT_RESENT) {
            // The base implementation always returns true; a subclass may poll the device first.
            if (isAccessoryReadyToOpen(device)) {
                attemptToOpenAccessory(accessoryContextId, deviceId, device);
                // Configuration comes after the open attempt and before the reading restart. It
                // waits two seconds first, and if interrupted it restores the interrupt flag and
                // still configures.
                if (isConfigurationRequired(device, vendorId, productId)) {
                    try {
                        sleepForTwoSecond();
                    } catch (InterruptedException e) {
                        logger.error("Failed to delay the execution to configure HID card reader", e);
                        Thread.currentThread().interrupt();
                    }
                    // To ensure an existing configuration doesn't exist
                    // let's configure the card reader first with the default config from server.
                    device.configureCommonCardReader(accessoryContextId);
                }
                //enable reading
                device.hidRestartReading(accessoryContextId);
            } else {
                logger.error("Failed to open the accessory because it wasn't ready for deviceId={}, accessoryContextId={},"
                           + " vendorId={}, productId={}", deviceId, accessoryContextId, vendorId, productId);
            }
        }

        logger.debug("ownedAccessoryEvent complete for deviceId={}, accessoryContextId={}, eventCode={}, vendorId={}, productId={}, serialNumber={}",
              deviceId, accessoryContextId, eventCode, vendorId, productId, serialNumber);
    }

    /**
     * Makes up to five open attempts, sleeping five seconds after each failure, including the
     * last, so the calling thread can block for about 25 seconds. It returns normally either way,
     * and the caller goes on to configure and restart reading even if every attempt failed.
     */
    private void attemptToOpenAccessory(String accessoryContextId, long deviceId, HpOxpProExtDevice device) {
        //Retry opening the accessory on failure
        final int MAX_ACCESSORY_OPEN_RETRIES = 5;
        int attempt = 0;
        final int delaySeconds = 5;

        while (attempt < MAX_ACCESSORY_OPEN_RETRIES) {
            try {
                device.hidOpen(accessoryContextId);
                logger.debug("Successfully open HID accessory for device: {} attempt no: {}", deviceId, attempt);
                break;
            } catch (Exception e) {
                logger.debug("Failed to open HID accessory for device: {} attempt no: {}, Reason: ", deviceId, attempt, e);
                // True only on the fifth failure (attempt 4), when the device status is set to the
                // card reader error.
                if (attempt + 1 == MAX_ACCESSORY_OPEN_RETRIES) {
                    logger.debug("Failed to open HID accessory for device: {} attempt no: {}, changing the device status to error, Reason: ", deviceId, attempt, e);
                    device.updateDeviceStatusWithCardReaderException(e);
                }
                try {
                    TimeUnit.SECONDS.sleep(delaySeconds);
                    logger.debug("Wait for 5 sec till next open HID accessory for device: {}", deviceId);
                } catch (InterruptedException ie) {
                    logger.error("Failed to delay the open HID accessory for device: {}", deviceId, ie);
                    // The interrupt flag is restored here, so later sleeps throw at once and the
                    // remaining attempts run without delay.
                    Thread.currentThread().interrupt();
                }
                attempt++;
            }
        }
    }

    protected void handleOxpReportEvent(final HidReportEventData event) {
        long ordinal = event.getOrdinal();
        int vendorId = event.getVendorId();
        int productId = event.getProductId();
        String serialNumber = event.getSerialNumber();

        long deviceId = HpOxpAccessoriesEventService.deviceIdOf(event.getServerContextId());

        // The reading state is fetched or created before the device lookup, so an event for an
        // unknown device still leaves a cache entry behind.
        final CardNumberReading reading = getCardReadingState(deviceId);
        logger.debug("hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}",
              event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);
        HpOxpProExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpProExtDevice.class)
              .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
        final Optional<String> optCompleteCardNum;
        // An IllegalArgumentException from readCardNumber, such as an ordinal gap, discards the
        // reading, restarts the reader and asks the user to swipe again.
        try {
            optCompleteCardNum = readCardNumber(event, reading,
                  HpOxpAccessoriesEventService.isHpCommonCardReader(vendorId, productId));
        } catch (IllegalArgumentException e) {
            resetCardReading(deviceId, device);
            device.setHomeScreenMessage("hp-oxpd.card-swipe-unsuccessful", true);
            logger.debug("Unsuccessful card read due to missing hidReportEvent delivery. Restarting card read."
                  + " User needs to swipe card again");
            return;
        }
        // An empty result means more reports are needed; the partial data stays in the cached
        // reading.
        optCompleteCardNum.ifPresent(cardNumber -> {
            // Without a context id the reader cannot be restarted, so the reader is registered
            // again, the reading is dropped and a failure message is shown instead of logging in.
            if (getAccessoriesContextId(deviceId) == null) {
                logger.debug("Missing accessory contextId for device: {}. Can't process card swipe. "
                      + "Re-registering card reader to get accessoryContextId.", deviceId);
                device.registerCardReader(vendorId, productId);
                cardReading.invalidate(deviceId);
                device.setHomeScreenMessage("hp-oxpd.card-swipe-unsuccessful", true);
            } else {
                logger.debug("Complete Card Number read, deviceId: {}", deviceId);
                //we got a card; part of this we should just reset the state back (ordinal etc)
                resetCardReading(deviceId, device);
                //and start the login process for this card
                logger.debug("Login on device {} with card swipe", deviceId);
                startLoginProcess(cardNumber, device);
            }
        });
    }

    /**
     * Invalidating drops the ordinal as well as the data, so the next report is checked against a
     * freshly created reading.
     */
    private void resetCardReading(final long deviceId, final HpOxpProExtDevice device) {
        cardReading.invalidate(deviceId);
        //re-enable reading
        String accessoriesContextId = getAccessoriesContextId(deviceId);
        device.hidRestartReading(accessoriesContextId);
    }

    private void startLoginProcess(final String cardNumber, final HpOxpProExtDevice device) {
        final long deviceId = device.getDeviceId();

        logger.debug("Card swipe starting login process, deviceId={}...", deviceId);

        // The card number is recorded per device before the device login starts.
        authState.setCardNumberPerDevice(deviceId, cardNumber);
        device.startLoginProcess(cardNumber);
    }

    /**
     * @return true if swipe card configuration is required for this type of vid, pid devices given it is enabled.
     */
    protected boolean isConfigurationRequired(final HpOxpProExtDevice device, final int vId, final int pId) {
        AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(device.getDeviceId());
        if (!authOptions.getHpCommonCardReaderConfig().isEnabled()) {
            return false;
        }
        // only configure common card reader
        if (HpOxpAccessoriesEventService.isHpCommonCardReader(vId, pId)) {
            // if the card reader isn't among the device's accessories, continue as if it isn't preconfigured
            Accessory cardReader = Stream.of(device.getAccessories())
                  .filter(accessory -> accessory.getProductId() == pId && accessory.getVendorId() == vId)
                  .findFirst()
                  .orElse(null);
            // The reader is matched by vendor and product id among the device's accessories. A
            // missing match or a null description means configuration is required; a description
            // in PRECONFIGURED_CARD_READERS keeps the device's own configuration.
            if (cardReader != null && cardReader.getDescription() != null) {
                String description = cardReader.getDescription();
                if (HpOxpAccessoriesClient.PRECONFIGURED_CARD_READERS.contains(description)) {
                    logger.debug("Ignoring HP card reader configuration for {}. "
                          + "Defaulting to configuration set on the device", description);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Protected so a subclass can change or remove the delay.
     */
    protected void sleepForTwoSecond() throws InterruptedException {
        TimeUnit.SECONDS.sleep(2);
    }

    /**
     * Reads the HID reports of the event and translates them into a card number, if possible.
     * You may call this method many times with the same cardNumberReading object;
     * it returns an empty Optional until it has completely retrieved a full number.
     * Throws IllegalArgumentException if the event's ordinal isn't the expected next one.
     */
    private Optional<String> readCardNumber(final HidReportEventData event,
          final CardNumberReading reading, boolean hpCommonCardReader) {
        // The ordinal is checked and advanced before any report is decoded, so the event counts
        // even when it completes no number.
        validateAndUpdateOrdinal(event, reading);

        // Reports are decoded in order into the shared cardData buffer, and the method returns at
        // the first one that completes a number; later reports in the same event are not decoded.
        for (HidReport hidReport : event.getReports().getHidReport()) {
            byte[] reportData = hidReport.getData();
            StringBuffer cardDataBuffer = reading.cardData;
            final boolean finishedReading;
            if (hpCommonCardReader) {
                finishedReading = HpOxpAccessoriesEventService.decodeHpCommonCardReader(reportData, cardDataBuffer);
            } else {
                finishedReading = HpOxpAccessoriesEventService.decodeTwnCardReader(reportData, cardDataBuffer, reading);
            }
            if (finishedReading) {
                return Optional.of(cardDataBuffer.toString());
            }
        }

        return Optional.empty();
    }

    private void validateAndUpdateOrdinal(final HidReportEventData event, final CardNumberReading reading) {
        final long actualOrdinal = event.getOrdinal();
        // Example: lastOrdinal 3 expects ordinal 4. An event with 5 throws, while an event with 4
        // is accepted and sets lastOrdinal to 4.
        final long expectedOrdinal = reading.lastOrdinal + 1;

        if (actualOrdinal != expectedOrdinal) {
            throw new IllegalArgumentException("Missing HID report event; expected: "
                    + expectedOrdinal + ", actual: " + actualOrdinal);
        }
        reading.lastOrdinal += 1;
    }

    private void cardReadingClearWithoutOrdinalReset(final long deviceId) {
        final CardNumberReading reading = getCardReadingState(deviceId);
        // Resets only the decoding state used by the TWN decoder and empties the buffer, leaving
        // lastOrdinal untouched.
        reading.cardCompleteStatus = HpOxpAccessoriesEventService.TWN_CARD_INCOMPLETE;
        reading.zeroAfterDigit     = false;
        reading.cardData.setLength(0);
    }

    protected boolean isAccessoryReadyToOpen(HpOxpProExtDevice device) {
        return true;
    }
}
