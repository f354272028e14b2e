/*
 * Turns card swipes reported by the device's accessories callback service into card numbers, then
 * logs the user in or out on that device. Ownership events store each device's accessory context
 * id, open the HID reader, configure some reader models, and start reading. HID report events are
 * checked for consecutive ordinals and their bytes are appended per device until a carriage return
 * ends the card number. Two per-device caches hold the shared state: context ids, and in-progress
 * readings that are dropped on completion, on an ordinal gap, or when the event bus reports a
 * logout.
 */
package com.brarorex.device.web.hp.accessories;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.NetworkUtils;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.IAccessoriesServiceCallback;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.Caches;
import com.brarorex.device.web.hp.HpOxpdExtDevice;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jws.WebService;
import javax.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("PMD")
@Service
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/accessories/2010/04/14", endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.accessories.IAccessoriesServiceCallback")
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HpAccessoriesEventService implements IAccessoriesServiceCallback {
  private static final Logger logger = LoggerFactory.getLogger(HpAccessoriesEventService.class);

  /**
   * Holds one device's swipe in progress: the bytes decoded so far and the last accepted ordinal.
   * MAX_CARD_LENGTH sets only the buffer's starting capacity.
   */
  public static class CardNumberReading {
    private static final int MAX_CARD_LENGTH = 80;
    private final StringBuffer cardData = new StringBuffer(MAX_CARD_LENGTH);
    private long lastOrdinal;

    /**
     * A new reading starts at ordinal 0, so the first HID report it accepts must carry ordinal 1.
     */
    private CardNumberReading(final long ordinal) {
      this.lastOrdinal = ordinal;
    }
  }

  /**
   * We keep track of accessories context id for each device. Accessories context
   * id is used when we restart HID reading on the card reader.
   */
  private final Cache<Long /* deviceId */, String /* accessoriesContextId */> accessoriesContextIdPerDevice =
          Caches.<Long, String>createCache();


  /**
   * In-progress reading per device. Removing an entry makes the next report start a fresh reading
   * at ordinal 1 with an empty buffer.
   */
  final Cache<Long /* deviceId */, CardNumberReading> cardReading = Caches.<Long, CardNumberReading>createCache();

  private final HpAuthenticationState authState;
  private final ExtDeviceAPI extDeviceAPI;
  private final EventBus eventBus;

  @Autowired
  public HpAccessoriesEventService(final HpAuthenticationState authState,
                                   final ExtDeviceAPI extDeviceAPI,
                                   final EventBus eventBus) {
    this.authState = authState;
    this.extDeviceAPI = extDeviceAPI;
    this.eventBus = eventBus;

    // Runs once per instance, before init registers the instance on the event bus.
    configureEndpoint();

    logger.debug("HP (FutureSmart 4+) IAccessoriesServiceCallback endpoint initialized");
  }

  @PostConstruct
  public void init() {
    // Registration is what delivers LogoutCompletedEvent to clearOnLogout. destroy undoes it.
    eventBus.register(this);
  }

  @PreDestroy
  public void destroy() {
    eventBus.unregister(this);
  }

  @SuppressWarnings("squid:S1192")
  private void configureEndpoint() {
    System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");

    NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors();
  }

  /**
   * A null context id is skipped, so an event without one keeps the id stored earlier for that
   * device.
   */
  void addAccessoriesContextId(final long deviceId, final String contextId) {
    if (contextId != null) {
      accessoriesContextIdPerDevice.put(deviceId, contextId);
    }
  }

  String getAccessoriesContextId(final long deviceId) {
    return accessoriesContextIdPerDevice.getIfPresent(deviceId);
  }

  void cleanAccessoriesContextId(final long deviceId) {
    accessoriesContextIdPerDevice.invalidate(deviceId);
  }

  /**
   * Cache.get with a loader creates and stores a fresh reading on first access for a device. A
   * loader failure is rethrown as ApplicationException carrying the cause.
   */
  private CardNumberReading getCardReadingState(final long deviceId) {

    try {
      return cardReading.get(deviceId, () -> new CardNumberReading(0));
    } catch (final ExecutionException ex) {
      throw new ApplicationException(ex.getCause());
    }
  }

  @Subscribe
  public void clearOnLogout(final LogoutCompletedEvent event) {
    // Drops partial swipe data so bytes read before the logout are not joined to the next swipe.
    cardReading.invalidate(event.getDeviceId());
  }

  @Override
  public void hidReportEvent(final HidReportEventData event) {
    final long ordinal = event.getOrdinal();
    final int vendorId = event.getVendorId();
    final int productId = event.getProductId();
    final String serialNumber = event.getSerialNumber();
    final long deviceId = deviceIdOf(event.getServerContextId());
    final CardNumberReading reading = getCardReadingState(deviceId);

    logger.debug(
            "hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}",
            event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);

    final HpOxpdExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpdExtDevice.class)
            .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

    final Optional<String> fullCardNumber;
    try {
      // A gap in ordinals throws here before any bytes of this event are appended. The handler
      // then discards the reading, restarts the reader and asks the user to swipe again.
      fullCardNumber = readCardNumber(event, reading);
    } catch (final IllegalArgumentException unexpectedOrdinal) {
      resetCardReading(deviceId, device);
      device.setHomeScreenMessage("Card swipe unsuccessful. Please swipe again.", true);
      logger.debug(
              "Unsuccessful card read due to missing hidReportEvent delivery. "
                      + "Restarting card read. User needs to swipe card again");
      return;
    }

    // The Optional is empty until a carriage return arrives. The partial bytes stay in the cached
    // buffer for the next event.
    fullCardNumber.ifPresent(cardNumber -> {
      // The reading is reset before acting, so a swipe while logged in logs out, and a swipe while
      // logged out starts login.
      resetCardReading(deviceId, device);

      if (isLoggedIn(deviceId)) {
        logger.debug("Logged in already. Card swipe logging out.");
        device.logoutUsingAuthContext();
      } else {
        startLoginProcess(cardNumber, device);
      }
    });
  }

  private void resetCardReading(final long deviceId, final HpOxpdExtDevice device) {
    cardReading.invalidate(deviceId);
    // The id is null when no ownership event has stored one for this device. It is passed to the
    // device unchanged.
    final String accessoriesContextId = getAccessoriesContextId(deviceId);
    device.hidRestartReading(accessoriesContextId);
  }

  private void startLoginProcess(final String cardNumber, final HpOxpdExtDevice device) {
    final long deviceId = device.getDeviceId();

    logger.debug("Card swipe starting login process, deviceId={}...", deviceId);

    // The card number is stored in the auth state before device.startLoginProcess is called.
    authState.setCardNumberPerDevice(deviceId, cardNumber);

    device.startLoginProcess();
  }

  private boolean isLoggedIn(final long deviceId) {
    // A device counts as logged in exactly when the auth state holds auth info for it.
    return authState.getAuthInfoPerDevice(deviceId).isPresent();
  }

  @SuppressWarnings("squid:S134")
  @Override
  public void ownedAccessoryEvent(final OwnedAccessoryEventData event) {
    logger.debug("Received Owned Accessory Event: {}", event);
    final long deviceId = deviceIdOf(event.getServerContextId());
    final HpOxpdExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpdExtDevice.class)
            .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

    final String accessoryContextId = event.getAccessoryContextId();
    final OwnedAccessoryEventCode eventCode = event.getEventCode();
    final int vendorId = event.getVendorId();
    final int productId = event.getProductId();
    final String serialNumber = event.getSerialNumber();

    // The id is stored for every event code, not only for creation codes.
    addAccessoriesContextId(deviceId, accessoryContextId);

    // Only CONTEXT_CREATED and CONTEXT_RESENT open, configure and restart the reader. Other codes
    // just record the id and log.
    if (eventCode == OwnedAccessoryEventCode.CONTEXT_CREATED
            || eventCode == OwnedAccessoryEventCode.CONTEXT_RESENT) {

      device.hidOpen(accessoryContextId);

      // There are Card Readers for which the HID commands are different. We are handling below.
      if ((vendorId == HpAccessoriesClient.HP_X3D03A_VID && productId == HpAccessoriesClient.HP_X3D03A_PID)
          || (vendorId == HpAccessoriesClient.RFID_805H3AKU_VID && productId == HpAccessoriesClient.RFID_805H3AKU_PID)) {
        // For the two listed vendor/product pairs, the code waits two seconds after hidOpen before
        // configureCommonCardReader. If the wait is interrupted, the error is logged and
        // configuration still goes ahead.
        try {
          sleepForTwoSecond();
        } catch (final InterruptedException e) {
          logger.error("Failed to delay the execution to configure HID card reader", e);
        }

        device.configureCommonCardReader(accessoryContextId);
      }

      // Every created or resent context ends by restarting HID reading, including the specially
      // configured readers.
      device.hidRestartReading(accessoryContextId);
    }

    logger.debug("ownedAccessoryEvent: deviceId={}, accessoryContextId={}, eventCode={}, " +
                    "vendorId={}, productId={}, serialNumber={}", deviceId,
            accessoryContextId, eventCode, vendorId, productId, serialNumber);
  }

  @SuppressWarnings("findbugs:RV_RETURN_VALUE_IGNORED_INFERRED")
  void sleepForTwoSecond() throws InterruptedException {
    TimeUnit.SECONDS.sleep(2L);
  }

  private java.util.Optional<String> readCardNumber(final HidReportEventData event,
                                                    final CardNumberReading reading) {
    // The ordinal is validated before decoding, so a rejected event never changes the buffer.
    validateAndUpdateOrdinal(event, reading);

    // Reports are decoded in order. The method returns at the first report containing a carriage
    // return, and any later reports in the same event are not decoded.
    for (final HidReport hidReport : event.getReports().getHidReport()) {
      final byte[] reportData = hidReport.getData();
      final StringBuffer cardDataBuffer = reading.cardData;
      if (decode(reportData, cardDataBuffer)) {
        return java.util.Optional.of(cardDataBuffer.toString());
      }
    }
    return java.util.Optional.empty();
  }

  /**
   * Makes sure that the ordinal in the received HID report is increasing one by
   * one. When an ordinal is missing, it throws an exception since a missing ordinal
   * means that a HID Report event was not delivered.
   *
   * @param event   HID Report
   * @param reading the current card reading state of the device
   * @throws IllegalArgumentException is thrown when a HID Report event is missing
   */
  private void validateAndUpdateOrdinal(final HidReportEventData event, final CardNumberReading reading)
          throws IllegalArgumentException {
    final long actualOrdinal = event.getOrdinal();
    // For example, with lastOrdinal 3 the expected ordinal is 4. An event with ordinal 4 is
    // accepted and lastOrdinal becomes 4. An event with ordinal 5 throws and leaves lastOrdinal at
    // 3.
    final long expectedOrdinal = reading.lastOrdinal + 1;

    if (actualOrdinal != expectedOrdinal) {
      throw new IllegalArgumentException("Missing HID report event; expected: "+expectedOrdinal +", actual: "+actualOrdinal);
    }

    // The ordinal advances only after the check passes, one step per accepted event.
    reading.lastOrdinal += 1;
  }

  /**
   * Each byte is cast to a char and appended until byte 13. For example, bytes 0x31 0x32 13 0x33
   * append "12", return true, and ignore the 0x33. Bytes 0x31 0x32 alone append "12" and return
   * false, leaving them for the next report.
   */
  public boolean decode(final byte[] reportData, final StringBuffer cardDataBuffer) {
    for (final byte report : reportData) {
      if (report == 13) { // Carriage return
        return true;
      } else {
        cardDataBuffer.append((char) report);
      }
    }
    return false;
  }

  private long deviceIdOf(final String scid) {
    // The device id comes from parsing the server context id with the "accessories" service name.
    return HpServerContextId.from(scid, "accessories").deviceId;
  }
}
