/*
 * Stands in for an HP printer (OXPd): its accessories service (USB card readers), in memory. The
 * printer tells the registered callback about owned readers and sends what a reader reads (a
 * professional-line printer posts these events as plain XML to the callback address followed by
 * "/OwnedAccessoryEvent" or "/HidReportEvent").
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IAccessoriesProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidInfo;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportType;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReports;
import com.hp.www.schemas.imaging.OXPd.service.accessories.IAccessoriesServiceCallback;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Card readers plugged into the printer, the readers the program owns (registered with a
 * callback), and the open accessory contexts. A printer starts with an HP common card reader
 * (0x3F0/0x45) plugged in; it sends a card number as ASCII followed by a carriage return.
 */
public final class HpStandinAccessories implements IAccessoriesProxy {

    public static final int HP_READER_VENDOR_ID = 0x3F0;
    public static final int HP_READER_PRODUCT_ID = 0x45;

    private final HpStandinPrinter printer;
    private final List<Accessory> connected = new ArrayList<>();
    private final Map<String, OwnedAccessoryRecord> owned = new LinkedHashMap<>();
    private final Map<String, Context> contexts = new LinkedHashMap<>();
    private final List<byte[]> writtenReports = new ArrayList<>();

    /** An accessory context: a connected reader owned by the program. */
    private static final class Context {
        final Accessory accessory;
        final OwnedAccessoryRecord record;
        boolean open;
        String readingServerContextId;
        WebResourceWithTimeout readingCallback;
        long ordinal;

        Context(final Accessory accessory, final OwnedAccessoryRecord record) {
            this.accessory = accessory;
            this.record = record;
        }
    }

    HpStandinAccessories(final HpStandinPrinter printer) {
        this.printer = printer;
        // This one reader is the only accessory ever connected here, and nothing plugs or unplugs
        // one later, unlike a real printer, whose list follows the USB devices actually attached.
        connected.add(new Accessory(HP_READER_VENDOR_ID, HP_READER_PRODUCT_ID, "STANDIN0001", "HP common card reader"));
    }

    private static String key(final long vendorId, final long productId) {
        return vendorId + ":" + productId;
    }

    @Override
    public Binding[] GetSupportedCallbackBindings() {
        return printer.isPro() ? new Binding[] {Binding.PLAIN} : new Binding[] {Binding.PLAIN, Binding.SOAP_12};
    }

    @Override
    public synchronized void RegisterOwnedAccessory(final OwnedAccessoryRecord record) throws OXPdFaultException {
        if (record == null || record.getCallback() == null || record.getCallback().getUri() == null) {
            throw HpStandinPrinter.invalidParameter("An owned accessory record needs a callback");
        }
        owned.put(key(record.getVendorId(), record.getProductId()), record);
        for (Accessory accessory : connected) {
            if (accessory.getVendorId() == record.getVendorId() && accessory.getProductId() == record.getProductId()) {
                createContext(accessory, record);
            }
        }
    }

    /** Gives the reader up (nothing to do for one that is not owned). */
    @Override
    public synchronized void UnregisterAccessory(final long vendorId, final long productId, final String serialNumber) {
        final OwnedAccessoryRecord record = owned.remove(key(vendorId, productId));
        contexts.values().removeIf(c -> c.record == record);
    }

    @Override
    public synchronized Accessory[] EnumerateAccessories() {
        return connected.toArray(new Accessory[0]);
    }

    @Override
    public synchronized OwnedAccessoryRecord[] GetOwnedAccessoryRecords() {
        return owned.values().toArray(new OwnedAccessoryRecord[0]);
    }

    @Override
    public synchronized void ResendOwnedAccessoryEvent(final long vendorId, final long productId, final String serialNumber)
            throws OXPdFaultException {
        final Map.Entry<String, Context> entry = contexts.entrySet().stream()
                .filter(e -> e.getValue().accessory.getVendorId() == vendorId && e.getValue().accessory.getProductId() == productId)
                .findFirst().orElseThrow(() -> HpStandinPrinter.invalidParameter("No accessory context for " + key(vendorId, productId)));
        sendOwnedAccessoryEvent(entry.getKey(), entry.getValue(), OwnedAccessoryEventCode.CONTEXT_RESENT);
    }

    @Override
    public synchronized void HidOpen(final String accessoryContextId) throws OXPdFaultException {
        context(accessoryContextId).open = true;
    }

    @Override
    public synchronized void HidClose(final String accessoryContextId) throws OXPdFaultException {
        final Context context = context(accessoryContextId);
        context.open = false;
        context.readingCallback = null;
    }

    @Override
    public synchronized HidInfo HidGetInfo(final String accessoryContextId) throws OXPdFaultException {
        return new HidInfo(context(accessoryContextId).readingCallback != null);
    }

    @Override
    public synchronized void HidStartReading(final String accessoryContextId, final String serverContextId,
            final WebResourceWithTimeout callback) throws OXPdFaultException {
        final Context context = context(accessoryContextId);
        if (!context.open) {
            throw HpStandinPrinter.fault("IllegalOperation", "The accessory is not open");
        }
        if (context.readingCallback != null) {
            throw HpStandinPrinter.fault("IllegalOperation", "The accessory is already being read");
        }
        context.readingServerContextId = serverContextId;
        context.readingCallback = callback;
        context.ordinal = 0;
    }

    @Override
    public synchronized void HidStopReading(final String accessoryContextId) throws OXPdFaultException {
        final Context context = context(accessoryContextId);
        if (context.readingCallback == null) {
            throw HpStandinPrinter.fault("IllegalOperation", "The accessory is not being read");
        }
        context.readingCallback = null;
    }

    @Override
    public synchronized void HidWriteReport(final String accessoryContextId, final HidReport report) throws OXPdFaultException {
        if (!context(accessoryContextId).open) {
            throw HpStandinPrinter.fault("IllegalOperation", "The accessory is not open");
        }
        // Here the report is only recorded for getWrittenReports and never reaches a device,
        // whereas a real printer passes the written report on to the attached reader.
        writtenReports.add(report.getData().clone());
    }

    private Context context(final String accessoryContextId) throws OXPdFaultException {
        final Context context = contexts.get(accessoryContextId);
        if (context == null) {
            throw HpStandinPrinter.invalidParameter("No accessory context " + accessoryContextId);
        }
        return context;
    }

    private void createContext(final Accessory accessory, final OwnedAccessoryRecord record) {
        contexts.values().removeIf(c -> c.accessory == accessory);
        final String contextId = UUID.randomUUID().toString();
        final Context context = new Context(accessory, record);
        contexts.put(contextId, context);
        sendOwnedAccessoryEvent(contextId, context, OwnedAccessoryEventCode.CONTEXT_CREATED);
    }

    private void sendOwnedAccessoryEvent(final String contextId, final Context context, final OwnedAccessoryEventCode code) {
        final OwnedAccessoryEventData event = new OwnedAccessoryEventData(contextId, code, context.accessory.getVendorId(),
                context.accessory.getProductId(), context.accessory.getSerialNumber(), context.record.getServerContextId());
        final String uri = context.record.getCallback().getUri();
        if (printer.isPro()) {
            printer.callbacks.later(code + " of accessory context " + contextId, () -> HpStandinCallbacks.postXml(
                    uri + "/OwnedAccessoryEvent", new com.hp.www.lecodegen.OwnedAccessoryEventData(contextId, code.name(),
                            event.getVendorId(), event.getProductId(), event.getSerialNumber(), event.getServerContextId())));
            return;
        }
        printer.callbacks.later(code + " of accessory context " + contextId,
                () -> HpStandinCallbacks.client(IAccessoriesServiceCallback.class, uri).ownedAccessoryEvent(event));
    }

    /**
     * A card is swiped on the HP common card reader: the printer sends what the reader read to the
     * callback reading it. Null when the reader is not being read (the card goes nowhere).
     */
    public synchronized Future<?> swipeCard(final String cardNumber) {
        final Map.Entry<String, Context> entry = contexts.entrySet().stream()
                .filter(e -> e.getValue().readingCallback != null)
                .filter(e -> e.getValue().accessory.getVendorId() == HP_READER_VENDOR_ID
                        && e.getValue().accessory.getProductId() == HP_READER_PRODUCT_ID)
                .findFirst().orElse(null);
        if (entry == null) {
            return null;
        }
        final Context context = entry.getValue();
        final HidReport report = new HidReport(HidReportType.INPUT, (cardNumber + "\r").getBytes(StandardCharsets.US_ASCII));
        final HidReports reports = new HidReports();
        reports.getHidReport().add(report);
        context.ordinal++;
        final HidReportEventData event = new HidReportEventData(entry.getKey(), context.ordinal, context.accessory.getVendorId(),
                context.accessory.getProductId(), context.accessory.getSerialNumber(), reports, context.readingServerContextId);
        final String uri = context.readingCallback.getUri();
        if (printer.isPro()) {
            return printer.callbacks.later("card read on accessory context " + entry.getKey(), () -> HpStandinCallbacks.postXml(
                    uri + "/HidReportEvent", new com.hp.www.lecodegen.HidReportEventData(entry.getKey(), event.getOrdinal(),
                            event.getVendorId(), event.getProductId(), event.getSerialNumber(),
                            List.of(new com.hp.www.lecodegen.LeHidReport(report.getReportType().name(), report.getData())),
                            event.getServerContextId())));
        }
        return printer.callbacks.later("card read on accessory context " + entry.getKey(),
                () -> HpStandinCallbacks.client(IAccessoriesServiceCallback.class, uri).hidReportEvent(event));
    }

    /** Card readers plugged in. */
    public synchronized List<Accessory> getConnected() {
        return new ArrayList<>(connected);
    }

    /** Readers the program owns. */
    public synchronized List<OwnedAccessoryRecord> getOwned() {
        return new ArrayList<>(owned.values());
    }

    /** True when a reader of the vendor and product id is open and being read. */
    public synchronized boolean isReading(final int vendorId, final int productId) {
        return contexts.values().stream().anyMatch(c -> c.open && c.readingCallback != null
                && c.accessory.getVendorId() == vendorId && c.accessory.getProductId() == productId);
    }

    /** Reports written to readers (configuration commands), oldest first. */
    public synchronized List<String> getWrittenReports() {
        return writtenReports.stream().map(b -> new String(b, StandardCharsets.US_ASCII)).toList();
    }

    @Override
    public String toString() {
        return "HpStandinAccessories{" + Objects.toString(printer) + "}";
    }
}
