/*
 * Turns HP OXPd accessory events into card-swipe logins and logouts for a device.
 * handleOxpOwnedAccessoryEvent records the accessory context id per device and, for created or
 * resent contexts, opens the HID reader with retries, configures it when needed and restarts
 * reading. handleOxpReportEvent feeds each batch of HID reports into a per-device
 * CardNumberReading held in cardReading, which checks that event ordinals are consecutive and
 * collects characters until an end marker arrives. A completed number either logs out the current
 * session or starts a login. A gap or a completion resets the buffer and restarts reading, and the
 * bus registration in init lets logouts clear a partial reading.
 */
package com.brarorex.device.web.hp.accessories;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.cache.Cache;
import com.google.common.eventbus.Subscribe;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class HpOxpAccessoriesEventService {
	private final static Logger logger = LoggerFactory.getLogger(HpOxpAccessoriesEventService.class);

	private static final String CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY = "hp-oxpd.card-swipe-unsuccessful";
	// USB HID code for the Enter key
	private final static byte USB_HID_KBD_RETURN = 0x28;
	private final static byte ASCII_CARRIAGE_RETURN = 0x0d;
	private final static int ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS = 1825;
	private static final int ACCESSORIES_OPEN_ATTEMPT = 5;

	/**
	 * Per-device partial swipe: the characters decoded so far and the ordinal of the last accepted
	 * event. A fresh instance starts at ordinal 0, so after any invalidation the first event
	 * accepted must carry ordinal 1. The 80 passed to StringBuffer is only an initial capacity,
	 * not a limit on card length.
	 */
	static class CardNumberReading {
		private static final int MAX_CARD_LENGTH = 80;

		private final StringBuffer cardData = new StringBuffer(MAX_CARD_LENGTH);
		private long lastOrdinal;

		private CardNumberReading(long ordinal) {
			this.lastOrdinal = ordinal;
		}
	}
	// Lookup tables from HID usage id to character
	private final static char[] HID_KEYS = {};
	private final static char[] HID_SHIFT_KEYS = {};

	/**
	 * Context id per device id, needed to restart reading. handleOxpReportEvent re-registers the
	 * reader when this lookup yields nothing.
	 */
	private final Cache<Long, String> accessoriesContextIdPerDevice = Caches.createCache(
			ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS, TimeUnit.DAYS, false);

	/**
	 * Invalidating an entry is how every path here discards partial data and resets the ordinal,
	 * because getCardReadingState then recreates the entry at ordinal 0.
	 */
	protected final Cache<Long, CardNumberReading> cardReading = Caches.createCache();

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

	@PostConstruct
	public void init() {
		// Registration lets clearOnLogout receive LogoutCompletedEvent, and destroy undoes it.
		eventBus.register(this);
	}

	@PreDestroy
	public void destroy() {
		eventBus.unregister(this);
	}

	/**
	 * Null ids are dropped rather than stored, so an event without a context id leaves any earlier
	 * id for the device in place.
	 */
	protected void addAccessoriesContextId(long deviceId, String accessoriesContextId) {
		if (accessoriesContextId != null) {
			this.accessoriesContextIdPerDevice.put(deviceId, accessoriesContextId);
		}
	}

	String getAccessoriesContextId(long deviceId) {
		return accessoriesContextIdPerDevice.getIfPresent(deviceId);
	}

	void cleanAccessoriesContextId(long deviceId) {
		accessoriesContextIdPerDevice.invalidate(deviceId);
	}

	private CardNumberReading getCardReadingState(long deviceId) {
		try {
			// Get-or-create. The loader only constructs an object, and any ExecutionException is
			// rethrown as ApplicationException wrapping its cause.
			return cardReading.get(deviceId, () -> new CardNumberReading(0));
		} catch (ExecutionException e) {
			throw new ApplicationException(e.getCause());
		}
	}

	@Subscribe
	public void clearOnLogout(LogoutCompletedEvent logoutEvent) {
		// Drops any half-read swipe for the device, so the next session starts again from ordinal
		// 1.
		cardReading.invalidate(logoutEvent.getDeviceId());
	}

	/**
	 * Handles an owned accessory event: stores the accessory context and opens,
	 * configures and starts reading the card reader when a context is created or
	 * resent.
	 */
	protected void handleOxpOwnedAccessoryEvent(OwnedAccessoryEventData event) {
		logger.debug("ownedAccessoryEvent eventData: {}", event);
		String accessoryContextId = event.getAccessoryContextId();
		OwnedAccessoryEventCode eventCode = event.getEventCode();
		int vendorId = event.getVendorId();
		int productId = event.getProductId();
		String serialNumber = event.getSerialNumber();
		if ((event.getServerContextId() == null) && OwnedAccessoryEventCode.CONTEXT_REVOKED.equals(eventCode)) {
			// A revoked context without a server context can't be mapped to a device
			logger.debug("Received CONTEXT_REVOKED where serverContextId is null, ignoring the event {}", event);
			return;
		}
		// Every other event, including a revoked one that has a server context, resolves the
		// device, and an unknown device throws IllegalArgumentException.
		long deviceId = deviceIdOf(event.getServerContextId());
		HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
				.orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
		// The partial reading is reset before the stop and card-login checks, so it is cleared
		// even when those checks return early.
		cardReading.invalidate(deviceId);
		// Configure and start reading
		if (device.isStopRequested()) {
			logger.debug("Device is stopped for deviceId{}. No need to configure or start reading.", deviceId);
			return;
		}
		if (!extDeviceAPI.getAuthenticationOptions(deviceId).isAllowLoginByCard()) {
			logger.debug("Swipe card disabled for deviceId {}. No need to configure or start reading.", deviceId);
			return;
		}

		// Any event code that gets this far records its context id, not only created or resent
		// ones.
		addAccessoriesContextId(deviceId, accessoryContextId);
		if (OwnedAccessoryEventCode.CONTEXT_CREATED.equals(eventCode)
				|| OwnedAccessoryEventCode.CONTEXT_RESENT.equals(eventCode)) {
			if (isAccessoryReadyToOpen(device)) {
				// Open failures are absorbed inside the retry loop, so configuring and restarting
				// reading below still run after all attempts have failed.
				attemptToOpenAccessory(accessoryContextId, deviceId, device);
				if (isConfigurationRequired(device, vendorId, productId)) {
					try {
						// Wait after opening before configuring the reader
						sleepForTwoSecond();
					} catch (InterruptedException e) {
						logger.error("Failed to delay the execution to configure HID card reader", e);
						// Restores the interrupt flag. Configuration still goes ahead without the
						// full delay.
						Thread.currentThread().interrupt();
					}
					device.configureCommonCardReader(accessoryContextId);
				}
				device.hidRestartReading(accessoryContextId);
			} else {
				logger.error("Failed to open the accessory because it wasn't ready for deviceId={}, "
						+ "accessoryContextId={}, vendorId={}, productId={}", deviceId, accessoryContextId, vendorId,
						productId);
			}
		}
		logger.debug("ownedAccessoryEvent complete for deviceId={}, accessoryContextId={}, eventCode={},"
				+ " vendorId={}, productId={}, serialNumber={}", deviceId, accessoryContextId, eventCode, vendorId,
				productId, serialNumber);
	}

	/**
	 * Tries hidOpen up to ACCESSORIES_OPEN_ATTEMPT (5) times and stops at the first success. Each
	 * failure is followed by a 5 second wait. On the fifth failure (i = 4, so i + 1 == 5) the
	 * device status is set from that exception. Nothing is thrown to the caller.
	 */
	private void attemptToOpenAccessory(String accessoryContextId, long deviceId, HpOxpExtDevice device) {
		for (int i = 0; i < ACCESSORIES_OPEN_ATTEMPT; i++) {
			try {
				device.hidOpen(accessoryContextId);
				logger.debug("Successfully open HID accessory for device: {} attempt no: {}", deviceId, i);
				break;
			} catch (Exception e) {
				logger.debug("Failed to open HID accessory for device: {} attempt no: {}, Reason: ", deviceId, i, e);
				if (i + 1 == ACCESSORIES_OPEN_ATTEMPT) {
					logger.debug(
							"Failed to open HID accessory for device: {} attempt no: {}, changing the device status to error, Reason: ",
							deviceId, i, e);
					device.updateDeviceStatusWithCardReaderException(e);
				}
				try {
					// Wait before the next open attempt
					TimeUnit.SECONDS.sleep(5);
					logger.debug("Wait for 5 sec till next open HID accessory for device: {}", deviceId);
				} catch (InterruptedException ie) {
					logger.error("Failed to delay the open HID accessory for device: {}", deviceId, ie);
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Collects the card data from HID report events and, once a full card number
	 * has been read, logs the user in or out.
	 * 
	 * @param event
	 *            the HID report event
	 */
	protected void handleOxpReportEvent(HidReportEventData event) {
		long ordinal = event.getOrdinal();
		int vendorId = event.getVendorId();
		int productId = event.getProductId();
		String serialNumber = event.getSerialNumber();

		long deviceId = deviceIdOf(event.getServerContextId());
		CardNumberReading reading = getCardReadingState(deviceId);

		logger.debug("hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}",
				event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);
		HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
				.orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
		Optional<String> fullCardNumber;
		try {
			// The ordinal check in readCardNumber signals a gap with IllegalArgumentException. A
			// gap discards the partial number, restarts reading and asks the user to swipe again.
			fullCardNumber = readCardNumber(event, reading, isHpCommonCardReader(vendorId, productId));
		} catch (IllegalArgumentException unexpectedOrdinal) {
			resetCardReading(deviceId, device);
			device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
			logger.debug(
					"Unsuccessful card read due to missing hidReportEvent delivery. Restarting card read. User needs to swipe card again");
			return;
		}

		fullCardNumber.ifPresent(cardNumber -> {
			// Restarting reading needs a context id. Without one, the reader is re-registered and
			// the reading invalidated, but reading is not restarted here.
			if (getAccessoriesContextId(deviceId) == null) {
				logger.debug(
						"Missing accessory contextId for device: {}. Can't process card swipe. Re-registering card reader to get accessoryContextId.",
						deviceId);
				device.registerCardReader(vendorId, productId);
				// Invalidate card reading in order to reset last ordinal for it
				cardReading.invalidate(deviceId);
				device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
				return;
			}
			logger.debug("Complete Card Number read, deviceId: {}", deviceId);
			// Reset before login or logout, so the next swipe starts with an empty buffer and
			// ordinal 1.
			resetCardReading(deviceId, device);
			// Swipes toggle the session: an existing auth entry for the device means this swipe
			// logs out.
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
	 * Clears the partial number and asks the device to read again with the stored context id,
	 * which is null if none was recorded.
	 */
	private void resetCardReading(long deviceId, HpOxpExtDevice device) {
		cardReading.invalidate(deviceId);
		String accessoryContextId = getAccessoriesContextId(deviceId);
		device.hidRestartReading(accessoryContextId);
	}

	private void startLoginProcess(String cardNumber, HpOxpExtDevice device) {
		long deviceId = device.getDeviceId();
		logger.debug("Card swipe starting login process, deviceId={}...",
				deviceId);
		// The card number is stored against the device before the device starts its login.
		authState.setCardNumberPerDevice(deviceId, cardNumber);
		
		device.startLoginProcess(cardNumber);
	}

	private boolean isLoggedIn(long deviceId) {
		return authState.getAuthInfoPerDevice(deviceId).isPresent();
	}

	/**
	 * Configuration is wanted only when the common card reader option is enabled and the ids match
	 * a common reader. It is then skipped only when the device lists a matching accessory whose
	 * description is in PRECONFIGURED_CARD_READERS. A missing accessory or description still
	 * returns true.
	 */
	protected boolean isConfigurationRequired(HpOxpExtDevice device, int vId, int pId) {
		AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(device.getDeviceId());
		if (!authOptions.getHpCommonCardReaderConfig().isEnabled()) {
			return false;
		}

		if (isHpCommonCardReader(vId, pId)) {
			Accessory cardReader = Stream.of(device.getAccessories())
					.filter(a -> a.getProductId() == pId && a.getVendorId() == vId).findFirst().orElse(null);
			if (cardReader != null && cardReader.getDescription() != null) {
				String description = cardReader.getDescription();
				if (HpOxpAccessoriesClient.PRECONFIGURED_CARD_READERS.contains(description)) {
					logger.debug("Ignoring HP card reader configuration for {}. Defaulting to configuration set on the device",
							description);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Being protected, this two second wait can be replaced by a subclass.
	 */
	protected void sleepForTwoSecond() throws InterruptedException {
		TimeUnit.SECONDS.sleep(2);
	}

	/**
	 * Appends the data of the event's HID reports to the card data read so far.
	 * 
	 * @param event
	 *            the HID report event
	 * @param reading
	 *            the card reading state of the device
	 * @param hpCommonCardReader
	 *            whether the reports come from an HP common card reader
	 * @return the full card number once the end of the card data was reached
	 */
	private Optional<String> readCardNumber(HidReportEventData event, CardNumberReading reading,
			boolean hpCommonCardReader) {
		// Validation runs first, so a gap throws before any report is decoded, and the ordinal
		// advances only for accepted events.
		validateAndUpdateOrdinal(event, reading);

		// Reports are decoded in order into the shared buffer. The first one that reaches the end
		// marker returns the whole buffer, and any later reports in the same event are not read.
		for (HidReport hidReport : event.getReports().getHidReport()) {
			byte[] data = hidReport.getData();
			StringBuffer cardDataBuffer = reading.cardData;
			boolean finishedReading;
			if (hpCommonCardReader) {
				finishedReading = decodeHpCommonCardReader(data, cardDataBuffer);
			} else {
				finishedReading = decodeTwnCardReader(data, cardDataBuffer);
			}
			if (finishedReading) {
				return Optional.of(cardDataBuffer.toString());
			}
		}
		return Optional.empty();
	}

	/**
	 * Accepts only the ordinal one past the last accepted one. With lastOrdinal 3, ordinal 4 is
	 * taken and lastOrdinal becomes 4, while ordinal 6 throws with expected 4, actual 6. A
	 * repeated ordinal 3 also throws.
	 */
	private void validateAndUpdateOrdinal(HidReportEventData event, CardNumberReading reading) {
		long actualOrdinal = event.getOrdinal();
		long expectedOrdinal = reading.lastOrdinal + 1;
		if (actualOrdinal != expectedOrdinal) {
			throw new IllegalArgumentException(
					"Missing HID report event; expected: " + expectedOrdinal + ", actual: " + actualOrdinal);
		}
		reading.lastOrdinal++;
	}

	/**
	 * Appends each byte as a character until a carriage return, which ends the card and is not
	 * appended. Bytes after it in the same report are ignored.
	 */
	boolean decodeHpCommonCardReader(byte[] data, StringBuffer cardDataBuffer) {
		// In the case of the HP Common Card Reader, the card data is just a string
		for (byte b : data) {
			if (b == ASCII_CARRIAGE_RETURN) {
				return true;
			}
			cardDataBuffer.append((char) b);
		}
		return false;
	}

	/**
	 * Reads one keyboard-style report: byte 2 is the usage id and bit 0x02 of byte 0 is the
	 * left-shift flag. A Return usage id ends the card. Otherwise the id selects a character from
	 * the shifted or plain table. When shift is set but the id is past the shifted table, the
	 * plain table is tried instead. Ids beyond a table and zero entries append nothing, so each
	 * report adds at most one character.
	 */
	private boolean decodeTwnCardReader(byte[] data, StringBuffer cardDataBuffer) {
		byte usageId = data[2];
		if (usageId == USB_HID_KBD_RETURN) {
			// Hit the end of the card data
			return true;
		}
		// Get the left-shift status
		if (((data[0] & 0x02) == 0x02) && (usageId < HID_SHIFT_KEYS.length)) {
			char shiftVal = HID_SHIFT_KEYS[usageId];
			if (shiftVal != 0) {
				cardDataBuffer.append(shiftVal);
			}
		} else if (usageId < HID_KEYS.length) {
			char value = HID_KEYS[usageId];
			if (value != 0) {
				cardDataBuffer.append(value);
			}
		}
		return false;
	}

	/**
	 * Delegates to HpServerContextId with "accessories". Both handlers map every event's server
	 * context id to a device this way.
	 */
	protected long deviceIdOf(String serverContextId) {
		return HpServerContextId.from(serverContextId, "accessories").deviceId;
	}

	/**
	 * True for exactly two vendor/product pairs, HP_X3D03A and RFID_805H3AKU. These pairs choose
	 * string decoding over keyboard-report decoding.
	 */
	private boolean isHpCommonCardReader(int vendorId, int productId) {
		return ((HpAccessoryEnum.HP_X3D03A.getVendorId() == vendorId)
				&& (HpAccessoryEnum.HP_X3D03A.getProductId() == productId))
				|| ((HpAccessoryEnum.RFID_805H3AKU.getVendorId() == vendorId)
						&& (HpAccessoryEnum.RFID_805H3AKU.getProductId() == productId));
	}

	/**
	 * Always true here. A subclass may override it, and a false result makes
	 * handleOxpOwnedAccessoryEvent skip opening and log an error instead.
	 */
	protected boolean isAccessoryReadyToOpen(HpOxpExtDevice device) {
		return true;
	}
}
