/*
 * Receives HP OXPd accessory events for card readers and turns HID report streams into card
 * numbers that drive login or logout on the device. Owned-accessory events keep a per-device map
 * from accessory key (vendor, product, serial) to accessory context id. When a context is created
 * or resent, they also open the HID accessory, optionally configure it and restart reading. Report
 * events go through a per-device, per-accessory CardNumberReading held in a cache: each event's
 * ordinal must follow the last one, then its reports are decoded by one of three decoders chosen
 * by vendor and product id until a complete number is buffered. A gap in ordinals restarts reading
 * so the user swipes again; a complete number resets the state and then either logs the current
 * user out or starts a card login.
 */
package com.brarorex.device.web.hp.accessories;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base HP OXPd Accessories Callback endpoint support
 */
public abstract class HpOxpAccessoriesEventService {

  private static final Logger logger = LoggerFactory.getLogger(HpOxpAccessoriesEventService.class);

  /**
   * Message key put on the home screen after a failed swipe, except when the device is in kiosk
   * mode.
   */
  public static final String CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY = "hp-oxpd.card-swipe-unsuccessful";

  /**
   * Table from HID keyboard usage id (byte 2 of a report) to character for the TWN decoder; an
   * entry of char value 0 is not appended but sets zeroAfterDigit.
   */
  public static final char[] HID_KEYS = {};
  /**
   * Used in place of HID_KEYS when bit 0x2 of the report's first (modifier) byte is set.
   */
  public static final char[] HID_SHIFT_KEYS = {};
  /**
   * Keyboard usage id that ends a TWN read, or marks it pending when it follows a zero.
   */
  public static final byte USB_HID_KBD_RETURN = 0x28;
  /**
   * Byte that ends an HP common reader read; it is not appended to the card data.
   */
  public static final byte ASCII_CARRIAGE_RETURN = 0x0D;
  /**
   * 5 * 365 = 1825, passed with TimeUnit.DAYS to Caches.createCache for the context id cache.
   */
  public static final int ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS = 5 * 365;
  /**
   * Number of hidOpen tries; with a 5-second wait after every failure, a reader that never opens
   * holds the caller for about 25 seconds.
   */
  public static final int ACCESSORIES_OPEN_ATTEMPT = 5;
  /**
   * Values of cardCompleteStatus for the TWN decoder: incomplete while collecting, pending after a
   * return that followed a zero, complete when the number is finished.
   */
  public static final int TWN_CARD_INCOMPLETE = 0;
  public static final int TWN_CARD_COMPLETE = 1;
  public static final int TWN_CARD_COMPLETE_PENDING = 2;

  /**
   * Mutable read state for one accessory on one device, stored in the cardReading cache; decoders
   * and clear methods change its public fields in place.
   */
  public static class CardNumberReading {

    /**
     * Only the initial capacity of cardData; a StringBuffer grows past it.
     */
    private static final int MAX_CARD_LENGTH = 80;

    public final StringBuffer cardData;

    /**
     * Ordinal of the last accepted report; a reading created with 0 accepts ordinal 1 as its first
     * report.
     */
    public long lastOrdinal;

    public int cardCompleteStatus;

    /**
     * Set when the TWN table yields char 0; it stays set until a pending return is completed or
     * the reading is cleared.
     */
    public boolean zeroAfterDigit;

    public CardNumberReading(long ordinal) {
      this.cardData = new StringBuffer(MAX_CARD_LENGTH);
      this.lastOrdinal = ordinal;
      this.cardCompleteStatus = TWN_CARD_INCOMPLETE;
      this.zeroAfterDigit = false;
    }
  }

  /*
   * Map of deviceId -> (Accessory(VendorId-ProductId-SerialNumber) -> Accessories ContextID) map
   */
    private final Cache<Long, Map<String, String>> accessoriesContextIdPerDevice =
        Caches.createCache(ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS, TimeUnit.DAYS, false);

  /*
   * Map of deviceId -> (Accessory(VendorId-ProductId-SerialNumber) -> HID card report) state
   * Leveraging on guava's thread safe cache to avoid synchronized objects
   */
  protected final Cache<Long, Map<String, CardNumberReading>> cardReading = Caches.createCache();

  /**
   * Tracks login state per device and receives the swiped card number before login starts.
   */
  private final HpAuthenticationState authState;
  protected final ExtDeviceAPI extDeviceAPI;
  private final EventBus eventBus;

  @Autowired
  public HpOxpAccessoriesEventService(HpAuthenticationState authState, ExtDeviceAPI extDeviceAPI,
                                      EventBus eventBus) {
    this.authState = authState;
    this.extDeviceAPI = extDeviceAPI;
    this.eventBus = eventBus;
    logger.debug("HP OXP IAccessoriesServiceCallback endpoint initialized");
  }

  /**
   * Registers this instance so clearOnLogout receives LogoutCompletedEvent; destroy undoes the
   * registration.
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
   * Key shared by both caches. Vendor 1, product 2 and a null serial give "1\n2\nnull", because
   * string concatenation writes null as "null".
   */
  protected String createAccessoryKey(int vendorId, int productId, @Nullable String serialNumber) {
    return vendorId + "\n" + productId + "\n" + serialNumber;
  }

  /**
   * A null contextId is ignored; otherwise the id for this key is stored or overwritten, and the
   * device's inner ConcurrentHashMap is created on first use.
   */
  protected void addAccessoriesContextId(long deviceId, int vendorId, int productId, @Nullable String serialNumber,
                                         String contextId) {
    if (contextId != null) {
      logger.debug("Registering accessory with contextId {}", contextId);
      Map<String, String> contextIds = accessoriesContextIdPerDevice.getIfPresent(deviceId);
      if (null == contextIds) {
        contextIds = new ConcurrentHashMap<>();
        accessoriesContextIdPerDevice.put(deviceId, contextIds);
      }
      String key = createAccessoryKey(vendorId, productId, serialNumber);
      logger.debug("Accessory Key {}", key);
      contextIds.put(key, contextId);
    }
  }

  /**
   * Removes the stored id only if it equals the given one, so revoking an older context leaves a
   * newer stored context in place; a null contextId does nothing.
   */
  protected void removeAccessoriesContextId(long deviceId, int vendorId, int productId,
                                            @Nullable String serialNumber, String contextId) {
    if (contextId != null) {
      String currentContextID = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
      if (contextId.equals(currentContextID)) {
        logger.debug("Unregistering accessory with contextId {}", contextId);
        String key = createAccessoryKey(vendorId, productId, serialNumber);
        // The map call runs only for its remove side effect and is a no-op when the device has no
        // entry.
        Optional.ofNullable(accessoriesContextIdPerDevice.getIfPresent(deviceId))
            .map(map -> map.remove(key));
      } else {
        logger.debug("Will not unregister accessory with contextId {} because it is "
            + "different from current {}", contextId, currentContextID);
      }
    }
  }

  /**
   * Returns null when the device has no map or the key has no entry.
   */
  @Nullable
  String getAccessoriesContextIds(long deviceId, int vendorId, int productId, String serialNumber) {
    String key = createAccessoryKey(vendorId, productId, serialNumber);
    return Optional.ofNullable(accessoriesContextIdPerDevice.getIfPresent(deviceId))
        .map(map -> map.get(key))
        .orElse(null);
  }

  /**
   * Drops the stored context ids of every device at once.
   */
  @VisibleForTesting
  void cleanAccessoriesContextIds() {
    accessoriesContextIdPerDevice.invalidateAll();
  }

  public void cleanAccessoriesContextIds(long deviceId) {
    logger.debug("Removing all accessory contextIds for device {}", deviceId);
    accessoriesContextIdPerDevice.invalidate(deviceId);
  }

  /**
   * Lazily creates the device map and a reading with lastOrdinal 0, so the first report after
   * creation or invalidation must carry ordinal 1. It returns the stored instance, so decoder
   * changes persist across events.
   */
  private CardNumberReading getCardReadingState(long deviceId, int vendorId, int productId,
                                                String serialNumber) {
    String key = createAccessoryKey(vendorId, productId, serialNumber);
    Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);
    CardNumberReading cardNumberReading = null;

    if (cardReadingStates == null) {
      cardReadingStates = new ConcurrentHashMap<>();
      cardReading.put(deviceId, cardReadingStates);
    } else {
      cardNumberReading = cardReadingStates.get(key);
    }
    if (cardNumberReading == null) {
      cardNumberReading = new CardNumberReading(0);
      cardReadingStates.put(key, cardNumberReading);
    }

    return cardNumberReading;
  }

  /**
   * Resets status, zero flag and buffer for every accessory of the device but keeps lastOrdinal,
   * so the next report must continue the numbering rather than restart at 1.
   */
  private void cardReadingClearWithoutOrdinalReset(long deviceId) {
    Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);
    if (null != cardReadingStates) {
      cardReadingStates.forEach((key, reading) -> {
        logger.debug("cardReadingClearWithoutOrdinalReset for key {}", key);
        reading.cardCompleteStatus = HpOxpAccessoriesEventService.TWN_CARD_INCOMPLETE;
        reading.zeroAfterDigit = false;
        reading.cardData.setLength(0);
      });
    }
  }

  /**
   * Keeps partial swipe data from a finished session out of the next one.
   */
  @Subscribe
  public void clearOnLogout(LogoutCompletedEvent event) {
    cardReadingClearWithoutOrdinalReset(event.getDeviceId());
  }

  /**
   * Entry point for owned-accessory events. It finds the device, drops partial reads, checks that
   * the device runs and allows card login, updates the stored context id, and for created or
   * resent contexts opens, configures and restarts the reader.
   */
  protected void handleOxpOwnedAccessoryEvent(OwnedAccessoryEventData event) {
    logger.debug("ownedAccessoryEvent eventData: {}", event);

    String accessoryContextId = event.getAccessoryContextId();
    OwnedAccessoryEventCode eventCode = event.getEventCode();
    int vendorId = event.getVendorId();
    int productId = event.getProductId();
    String serialNumber = event.getSerialNumber();

    // A revoked context without a server context id is dropped here, because no device id can be
    // derived from it.
    if (event.getServerContextId() == null && eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
      logger.debug("Received CONTEXT_REVOKED where serverContextId is null, ignoring the event {}", event);
      return;
    }

    // An unknown device makes the lookup below throw IllegalArgumentException.
    long deviceId = HpOxpAccessoriesEventService.deviceIdOf(event.getServerContextId());
    HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
        .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

    // Runs before the stop and card-login checks, so every event that gets this far discards the
    // partial read and restarts ordinals at 1, even when it then returns early.
    invalidateCardReading(deviceId, vendorId, productId, serialNumber);

    if (device.isStopRequested()) {
      logger.debug("Device is stopped for deviceId{}. No need to configure or start reading.", deviceId);
      return;
    }

    if (!extDeviceAPI.getAuthenticationOptions(deviceId).isAllowLoginByCard()) {
      logger.debug("Swipe card disabled for deviceId {}. No need to configure or start reading.", deviceId);
      return;
    }

    // Every code other than CONTEXT_REVOKED stores the context id, including codes that do not
    // open the reader below.
    if (eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
      removeAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
    } else {
      addAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
    }
    // Open and start HID reader when we have context ID
    if (eventCode == OwnedAccessoryEventCode.CONTEXT_CREATED || eventCode == OwnedAccessoryEventCode.CONTEXT_RESENT) {
      if (isAccessoryReadyToOpen(device)) {
        // Open failures are absorbed inside the call, so configuration and the restart below still
        // run after all attempts have failed.
        attemptToOpenAccessory(accessoryContextId, deviceId, device);
        if (isConfigurationRequired(device, vendorId, productId)) {
          try {
            // If the pause is interrupted, the interrupt flag is restored and configuration still
            // goes ahead.
            sleepForTwoSecond();
          } catch (InterruptedException e) {
            logger.error("Failed to delay the execution to configure HID card reader", e);
            Thread.currentThread().interrupt();
          }
          device.configureCommonCardReader(accessoryContextId);
        }
        // A full, non-quick restart; the quick form is used only after a completed read.
        device.hidRestartReading(vendorId, productId, serialNumber, accessoryContextId, false);
      } else {
        logger.error("Failed to open the accessory because it wasn't ready for deviceId={}, accessoryContextId={}, vendorId={}, productId={}",
            deviceId, accessoryContextId, vendorId, productId);
      }
    }
    logger.debug(
        "ownedAccessoryEvent complete for deviceId={}, accessoryContextId={}, eventCode={}, vendorId={}, productId={}, serialNumber={}",
        deviceId,
        accessoryContextId,
        eventCode,
        vendorId,
        productId,
        serialNumber
    );
  }

  /**
   * Tries hidOpen up to ACCESSORIES_OPEN_ATTEMPT times and stops at the first success. Exceptions
   * never propagate; after the last failure the device status is set from that exception. A
   * 5-second wait follows every failure, the last one included.
   */
  private void attemptToOpenAccessory(String accessoryContextId, long deviceId, HpOxpEntExtDevice device) {
    for (int attempt = 0; attempt < ACCESSORIES_OPEN_ATTEMPT; attempt++) {
      try {
        device.hidOpen(accessoryContextId);
        logger.debug("Successfully open HID accessory for device: {} attempt no: {}", deviceId, attempt);
        break;
      } catch (Exception e) {
        logger.debug("Failed to open HID accessory for device: {} attempt no: {}, Reason: ", deviceId, attempt, e);
        if (attempt + 1 == ACCESSORIES_OPEN_ATTEMPT) {
          logger.debug("Failed to open HID accessory for device: {} attempt no: {}, changing the device status to error, Reason: ", deviceId, attempt,
              e);
          device.updateDeviceStatusWithCardReaderException(e);
        }
        try {
          // wait seconds before next attempt to communicate with the device
          TimeUnit.SECONDS.sleep(5);
          logger.debug("Wait for 5 sec till next open HID accessory for device: {}", deviceId);
        } catch (InterruptedException ie) {
          logger.error("Failed to delay the open HID accessory for device: {}", deviceId, ie);
          // The flag is restored and the loop goes on to the next attempt.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Entry point for HID report events: it checks the ordinal, decodes the reports into the
   * reading, and on a complete number restarts reading and toggles login.
   */
  protected void handleOxpReportEvent(HidReportEventData event) {
    long ordinal = event.getOrdinal();
    int vendorId = event.getVendorId();
    int productId = event.getProductId();
    String serialNumber = event.getSerialNumber();

    long deviceId = deviceIdOf(event.getServerContextId());
    // Fetched, and created if absent, before the device lookup, so state exists even when the
    // lookup then throws.
    CardNumberReading reading = getCardReadingState(deviceId, vendorId, productId, serialNumber);

    logger.debug("hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}",
        event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);

    HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
        .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

    Optional<String> fullCardNumber;
    try {
      // Only IllegalArgumentException is caught, which validateAndUpdateOrdinal throws when an
      // ordinal is skipped or repeated.
      fullCardNumber = readCardNumber(event, reading);
    } catch (IllegalArgumentException unexpectedOrdinal) {
      // re-send command to send all HID events again and reset last ordinal
      resetCardReading(deviceId, vendorId, productId, serialNumber, device, false);
      if (!device.isKioskModeEnabled()) {
        device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
      }
      logger.debug("Unsuccessful card read due to missing hidReportEvent delivery. " +
          "Restarting card read. User needs to swipe card again");
      return;
    }

    // When the reports end without a finished number, nothing happens and the buffered characters
    // wait for the next event.
    fullCardNumber.ifPresent(cardNumber -> {
      logger.debug("Complete Card Number read, deviceId: {}", deviceId);

      // When HID restart is skipped, every accessory of the device is cleared and ordinals keep
      // counting, since the report stream goes on without a restart.
      if (!device.isHIDRestartSkipped()) {
        resetCardReading(deviceId, vendorId, productId, serialNumber, device, true);
      } else {
        logger.debug("Clearing card reading cache without resetting ordinal, deviceId: {}", deviceId);
        cardReadingClearWithoutOrdinalReset(deviceId);
      }

      // A swipe toggles the session: with auth info present it logs out, otherwise it starts a
      // login with the number.
      if (isLoggedIn(deviceId)) {
        logger.debug("Logged in already on deviceId: {}. Card swipe logging out.", deviceId);
        device.logoutUsingAuthContext();
      } else {
        logger.debug("Login on device {} with card swipe", deviceId);
        startLoginProcess(cardNumber, device);
      }
    });
  }

  /**
   * Removes this accessory's reading and drops the device entry once its last reading is gone.
   */
  private void invalidateCardReading(long deviceId, int vendorId, int productId, String serialNumber) {
    String key = createAccessoryKey(vendorId, productId, serialNumber);
    Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);

    if (cardReadingStates != null) {
      cardReadingStates.remove(key);
      if (cardReadingStates.isEmpty()) {
        cardReading.invalidate(deviceId);
      }
    }
  }

  /**
   * Without a stored context id the reader cannot be restarted, so it is re-registered and the
   * user is told unless kiosk mode is on. Both branches invalidate the reading, so the next report
   * must carry ordinal 1.
   */
  private void resetCardReading(long deviceId, int vendorId, int productId, String serialNumber,
                                HpOxpEntExtDevice device, boolean quickRestart) {
    String contextId = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
    if (null == contextId || contextId.isEmpty()) {
      logger.debug("Missing accessory contextId for device: {} vendorId: {} " +
          "productId: {} serialNumber: {}. Can't process card swipe. Re-registering " +
          "card reader to get accessoryContextId.", deviceId, vendorId, productId,
          Optional.ofNullable(serialNumber).orElse("<null>"));
      device.registerCardReader(vendorId, productId);
      // invalidate card read cache
      invalidateCardReading(deviceId, vendorId, productId, serialNumber);
      if (!device.isKioskModeEnabled()) {
        device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
      }
    } else {
      invalidateCardReading(deviceId, vendorId, productId, serialNumber);
      device.hidRestartReading(vendorId, productId, serialNumber, contextId, quickRestart);
    }
  }

  /**
   * The number is stored in authState before the device starts its login.
   */
  private void startLoginProcess(String cardNumber, HpOxpEntExtDevice device) {
    long deviceId = device.getDeviceId();
    logger.debug("Card swipe starting login process, deviceId={}...", deviceId);
    authState.setCardNumberPerDevice(deviceId, cardNumber);
    device.startLoginProcess(cardNumber);
  }

  private boolean isLoggedIn(long deviceId) {
    return authState.getAuthInfoPerDevice(deviceId).isPresent();
  }

  /**
   * Returns true only when the common reader config is enabled and the ids are an HP common reader
   * whose description is not in PRECONFIGURED_CARD_READERS. A reader missing from the device's
   * accessories, or one with no description, also counts as needing configuration.
   */
  protected boolean isConfigurationRequired(HpOxpEntExtDevice device, int vId, int pId) {
    AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(device.getDeviceId());
    if (!authOptions.getHpCommonCardReaderConfig().isEnabled()) {
      return false;
    }

    if (isHpCommonCardReader(vId, pId)) {
      Accessory cardReader = Stream.of(device.getAccessories())
          .filter(a -> a.getProductId() == pId && a.getVendorId() == vId)
          .findFirst()
          .orElse(null);
      if (cardReader != null && cardReader.getDescription() != null) {
        String description = cardReader.getDescription();
        if (HpOxpAccessoriesClient.PRECONFIGURED_CARD_READERS.contains(description)) {
          logger.debug("Ignoring HP card reader configuration for {}. Defaulting to configuration set on the device", description);
          return false;
        }
      }
      return true;
    }
    return false;
  }

  //short pause after opening the HP common card reader, before it is configured
  protected void sleepForTwoSecond() throws InterruptedException {
    // Gives the reader two seconds after opening before configureCommonCardReader is called.
    TimeUnit.SECONDS.sleep(2);
  }

  /**
   * Validates the ordinal first, then decodes each HidReport in order into the shared cardData
   * buffer. It returns at the first report that finishes a number, so later reports in the same
   * event are not decoded.
   */
  private Optional<String> readCardNumber(HidReportEventData event, CardNumberReading reading) {
    validateAndUpdateOrdinal(event, reading);

    int vendorId = event.getVendorId();
    int productId = event.getProductId();
    boolean hpCommonCardReader = isHpCommonCardReader(vendorId, productId);
    boolean kofaxMultiCardReader = isKofaxCardReader(vendorId, productId);
    for (HidReport hidReport : event.getReports().getHidReport()) {
      byte[] reportData = hidReport.getData();
      StringBuffer cardDataBuffer = reading.cardData;

      boolean finishedReading;

      // The decoder is chosen per event: HP common ids, then Kofax ids, and every other id falls
      // to the TWN decoder.
      if (hpCommonCardReader) {
        finishedReading = decodeHpCommonCardReader(reportData, cardDataBuffer);
      } else if (kofaxMultiCardReader) {
        finishedReading = decodeKofaxCardReader(reportData, cardDataBuffer);
      } else {
        finishedReading = decodeTwnCardReader(reportData, cardDataBuffer, reading);
      }

      if (finishedReading) {
        return Optional.of(cardDataBuffer.toString());
      }
    }
    return Optional.empty();
  }

  /**
   * With lastOrdinal 7, ordinal 8 is accepted and lastOrdinal becomes 8. Ordinal 9 or a repeated 7
   * throws "expected: 8" and leaves lastOrdinal at 7.
   */
  private void validateAndUpdateOrdinal(HidReportEventData event, CardNumberReading reading) {
    long actualOrdinal = event.getOrdinal();
    long expectedOrdinal = reading.lastOrdinal + 1;
    if (actualOrdinal != expectedOrdinal) {
      throw new IllegalArgumentException("Missing HID report event; expected: " + expectedOrdinal
          + ", actual: " + actualOrdinal);
    }
    reading.lastOrdinal++;
  }

  /**
   * Appends each byte as a char until a carriage return, which returns true; bytes after it in the
   * same report are ignored. The buffer spans reports: "12" then "3\r" yields "123".
   */
  public static boolean decodeHpCommonCardReader(byte[] reportData, StringBuffer cardDataBuffer) {
    for (byte report : reportData) {
      if (report == ASCII_CARRIAGE_RETURN) {
        return true;
      }
      cardDataBuffer.append((char) report);
    }
    return false;
  }

  /**
   * Completes within a single report. Nested length fields are each checked to fit the bytes that
   * remain, and any mismatch returns false without touching the buffer.
   */
  public static boolean decodeKofaxCardReader(byte[] data, final StringBuffer cardDataBuffer) {
    // Bytes 0 and 1 hold the payload length, low byte first; for example 9 and 0 give 9, which
    // needs at least 11 bytes in data.
    int payloadLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
    int maxReadableLength = data.length - 2;
    if (payloadLength < 1 || payloadLength > maxReadableLength) {
      return false;
    }
    byte[] brpFrameData = new byte[payloadLength];
    System.arraycopy(data, 2, brpFrameData, 0, payloadLength);

    int formatFlags = brpFrameData[0] & 0xFF;
    if (formatFlags != 0xC) {
      logger.debug("Unexpected Format Flag: {}", Integer.toHexString(formatFlags));
      return false;
    }

    // Read high byte first, unlike the two length fields.
    int CmdCode = ((brpFrameData[1] & 0xFF) << 8) | (brpFrameData[2] & 0xFF);
    if (CmdCode != 1281) {
      logger.debug("Unexpected Command Code: {}", Integer.toHexString(CmdCode));
      return false;
    }

    int lengthLow = brpFrameData[3] & 0xFF;
    int lengthHigh = brpFrameData[4] & 0xFF;
    // Low byte first. In the example a 9-byte frame whose bytes 3 and 4 are 4 and 0 gives 4, which
    // fits because 4 ≤ 9 - 5.
    int messageDataLength = (lengthHigh << 8) | lengthLow;

    maxReadableLength = brpFrameData.length - 5;
    if (messageDataLength < 1 || messageDataLength > maxReadableLength) {
      return false;
    }
    byte[] messageData = new byte[messageDataLength];
    System.arraycopy(brpFrameData, 5, messageData, 0, messageDataLength);

    int MsgType = messageData[0] & 0xFF;
    if (MsgType != 0) {
      return false;
    }

    // Message bytes 0, 2, '4', '2' give type 0 and length 2, which fits because 2 ≤ 4 - 2, and
    // "42" is appended.
    int length = messageData[1] & 0xFF;
    maxReadableLength = messageData.length - 2;
    if (length < 1 || length > maxReadableLength) {
      return false;
    }

    byte[] valueData = new byte[length];
    System.arraycopy(messageData, 2, valueData, 0, length);

    String messageDataStr = new String(valueData, StandardCharsets.US_ASCII);
    cardDataBuffer.append(messageDataStr);
    return true;
  }

  /**
   * Byte 2 is the key usage id and byte 0 the modifier byte. A return with no zero seen completes
   * the read. After a zero, a return only makes it pending, and a following report whose char is 0
   * completes it.
   */
  public static boolean decodeTwnCardReader(byte[] data, final StringBuffer cardDataBuffer,
                                            CardNumberReading reading) {
    byte usageId = data[2];

    if (usageId == USB_HID_KBD_RETURN) {
      // A return right after a 0 digit only marks the read as pending;
      // otherwise the read is complete
      if (reading.zeroAfterDigit) {
        logger.debug("USB_HID_KBD_RETURN, zeroAfterDigit => reading.cardCompleteStatus = PENDING");
        reading.cardCompleteStatus = TWN_CARD_COMPLETE_PENDING;
        return false;
      } else {
        logger.debug("USB_HID_KBD_RETURN, not zeroAfterDigit => reading.cardCompleteStatus = TWN_CARD_COMPLETE");
        reading.cardCompleteStatus = TWN_CARD_COMPLETE;
        return true;
      }
    } else {
      // An id outside the chosen table is skipped but still resets the status below.
      if ((data[0] & 0x2) == 0x2 && usageId < HID_SHIFT_KEYS.length) {
        // shift key
        char c = HID_SHIFT_KEYS[usageId];
        if (processReadChar(cardDataBuffer, reading, c)) {
          return true;
        }
      } else if (usageId < HID_KEYS.length) {
        char c = HID_KEYS[usageId];
        if (processReadChar(cardDataBuffer, reading, c)) {
          return true;
        }
      }
      // Any report that is not a return and did not finish the read ends here, so a pending status
      // lasts only until the next such report unless that report completes it.
      logger.debug("reading.cardCompleteStatus = TWN_CARD_INCOMPLETE");
      reading.cardCompleteStatus = TWN_CARD_INCOMPLETE;
    }
    return false;
  }

  /**
   * A char of 0 is not appended; it sets zeroAfterDigit and returns true only when the read was
   * already pending. Any other char is appended and returns false.
   */
  private static boolean processReadChar(StringBuffer cardDataBuffer,
                                         CardNumberReading reading, char c) {
    if (c == 0) {
      logger.debug("zeroAfterDigit = true");
      reading.zeroAfterDigit = true;
      // If we are in the pending state at the time we receive the zero,
      // send a "read completion signal"
      if (reading.cardCompleteStatus == TWN_CARD_COMPLETE_PENDING) {
        logger.debug("zero, TWN_CARD_COMPLETE_PENDING =>" +
            " reading.cardCompleteStatus = TWN_CARD_COMPLETE");
        reading.zeroAfterDigit = false;
        reading.cardCompleteStatus = TWN_CARD_COMPLETE;
        return true;
      }
    } else {
      logger.debug("read {}", c);
      cardDataBuffer.append(c);
    }
    return false;
  }

  public static long deviceIdOf(String scid) {
    // The device id is taken from the server context id parsed for the "accessories" service.
    return HpServerContextId.from(scid, "accessories").deviceId;
  }

  /**
   * Matches either of two reader models, each by vendor and product id together.
   */
  public static boolean isHpCommonCardReader(int vendorId, int productId) {
    return (HpAccessoryEnum.HP_X3D03A.getVendorId() == vendorId
        && HpAccessoryEnum.HP_X3D03A.getProductId() == productId)
        || (HpAccessoryEnum.RFID_805H3AKU.getVendorId() == vendorId
        && HpAccessoryEnum.RFID_805H3AKU.getProductId() == productId);
  }

  public static boolean isKofaxCardReader(int vendorId, int productId) {
    return (HpAccessoryEnum.KOFAX_MULTI_READER.getVendorId() == vendorId
        && HpAccessoryEnum.KOFAX_MULTI_READER.getProductId() == productId);
  }

  /**
   * Always true here; protected, so a subclass can hold back opening the accessory.
   */
  protected boolean isAccessoryReadyToOpen(HpOxpEntExtDevice device) {
    return true;
  }
}
