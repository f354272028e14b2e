/*
 * Stands in for the host application server: the host's state, held in memory. It is seeded at
 * start from one data file (stubs/host-data.json, or the file the system property "host.data"
 * names) and then changed by the stand-in services: releases charge accounts and remove jobs, PINs
 * and cards are set, scan jobs are recorded, and so on. The fields below the file's fields record
 * what happened, so a test can check it.
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ClockwiseRotationEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class HostData {

    /** The data file used when the system property "host.data" is not set (relative to the working directory). */
    public static final String DEFAULT_PATH = "stubs/host-data.json";

    private static volatile HostData current;

    // ----- seeded from the data file -----
    public AppInfo application = new AppInfo();
    /** Server configuration (ConfigManager, ExtDeviceAPI.getServerConfig). */
    public Map<String, String> serverConfig = new LinkedHashMap<>();
    /** Device configuration every device has unless its own config says otherwise. */
    public Map<String, String> defaultDeviceConfig = new LinkedHashMap<>();
    public List<UserData> users = new ArrayList<>();
    public List<AccountData> sharedAccounts = new ArrayList<>();
    public List<JobData> heldJobs = new ArrayList<>();
    public CostModel costModel = new CostModel();
    /** Print queues by name, with their state: "OK" when ready, otherwise the error they show. */
    public Map<String, String> printers = new LinkedHashMap<>();
    public List<DeviceData> devices = new ArrayList<>();
    public List<ScanActionData> scanActions = new ArrayList<>();
    /** Credentials that open a version 1 device API session. */
    public List<VendorCredential> vendorCredentials = new ArrayList<>();
    /** OAuth clients of the version 2 device API. */
    public List<ApiClient> deviceApiClients = new ArrayList<>();
    @Nullable
    public GrowsIconData growsIcon;

    // ----- what happened since the start -----
    @JsonIgnore
    public final List<Transaction> transactions = new CopyOnWriteArrayList<>();
    @JsonIgnore
    public final List<ReleasedJob> releasedJobs = new CopyOnWriteArrayList<>();
    @JsonIgnore
    public final Map<String, ScanJobRecord> scanJobs = new ConcurrentHashMap<>();

    /** Loads the file the system property "host.data" names, or the default file. */
    public static HostData load() {
        return load(Path.of(System.getProperty("host.data", DEFAULT_PATH)));
    }

    public static HostData load(Path file) {
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("Host data file not found: " + file.toAbsolutePath()
                    + " (set the system property host.data)");
        }
        try {
            HostData data = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(file.toFile(), HostData.class);
            current = data;
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read host data file " + file, e);
        }
    }

    /** The data loaded last (loading the default file if none was loaded yet). */
    public static HostData current() {
        HostData data = current;
        return data != null ? data : load();
    }

    @Nullable
    public UserData findUser(@Nullable String username) {
        return username == null ? null
                : users.stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    @Nullable
    public UserData findUserByCard(String cardNumber) {
        return users.stream().filter(u -> cardNumber.equals(u.cardNumber)).findFirst().orElse(null);
    }

    @Nullable
    public UserData findUserByIdNumber(String idNumber) {
        return users.stream().filter(u -> idNumber.equals(u.idNumber)).findFirst().orElse(null);
    }

    @Nullable
    public AccountData findAccount(long id) {
        return sharedAccounts.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    @Nullable
    public DeviceData findDevice(long id) {
        return devices.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    @Nullable
    public ScanActionData findScanAction(long id) {
        return scanActions.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    /** A device config value: the device's own, else the default device config, else "". */
    public String deviceConfig(DeviceData device, String key) {
        String value = device.config.get(key);
        return value != null ? value : defaultDeviceConfig.getOrDefault(key, "");
    }

    /** The value of a scan setting (by its mapping key) of the given name. */
    public static org.apache.commons.lang.enums.Enum scanSetting(String key, String name) {
        org.apache.commons.lang.enums.Enum value;
        if (key.equals(DuplexModeEnum.getMappingKey())) {
            value = DuplexModeEnum.getEnum(name);
        } else if (key.equals(ColorModeEnum.getMappingKey())) {
            value = ColorModeEnum.getEnum(name);
        } else if (key.equals(FileTypeEnum.getMappingKey())) {
            value = FileTypeEnum.getEnum(name);
        } else if (key.equals(DPIEnum.getMappingKey())) {
            value = DPIEnum.getEnum(name);
        } else if (key.equals(OrientationEnum.getMappingKey())) {
            value = OrientationEnum.getEnum(name);
        } else if (key.equals(PaperSizeEnum.getMappingKey())) {
            value = PaperSizeEnum.getEnum(name);
        } else if (key.equals(SingleFileEnum.getMappingKey())) {
            value = SingleFileEnum.getEnum(name);
        } else if (key.equals(ClockwiseRotationEnum.getMappingKey())) {
            value = ClockwiseRotationEnum.getEnum(name);
        } else {
            throw new IllegalArgumentException("Unknown scan setting " + key);
        }
        if (value == null) {
            throw new IllegalArgumentException("Unknown value " + name + " of scan setting " + key);
        }
        return value;
    }

    public static class AppInfo {
        public String name = "Application Server";
        public String version = "1.0.0";
        public String build = "0";
    }

    public static class UserData {
        public String username;
        @Nullable
        public String password;
        public String fullName;
        public String email;
        @Nullable
        public String cardNumber;
        @Nullable
        public String idNumber;
        /** Blank while the user has not chosen a PIN. */
        @Nullable
        public String pin;
        public volatile double balance;
        /** How far a restricted user may go below zero. */
        public double creditLimit;
        public boolean restricted = true;
        /** A language tag, e.g. "en" or "de-CH"; blank for the server's default. */
        @Nullable
        public String locale;
        /** AUTO_PERSONAL (charge the personal account), AUTO_SHARED (charge autoChargeAccountId) or SELECT. */
        public String accountSelection = "AUTO_PERSONAL";
        @Nullable
        public Long autoChargeAccountId;
        @Nullable
        public Long defaultSharedAccountId;
        /** With SELECT: LIST, CODE or BOTH (how a shared account is picked). */
        public String selectFrom = "BOTH";
        /** With SELECT: the user may enter a comment and invoice choice for the account. */
        public boolean advancedAccountOptions;
        /** The user may charge the personal account. */
        public boolean personalAccount = true;
    }

    public static class AccountData {
        public long id;
        public String parentName;
        @Nullable
        public String subName;
        @Nullable
        public String parentCode;
        @Nullable
        public String subCode;
        /** An AccountCommentOption name. */
        public String commentOption = "NO_COMMENT";
        /** An AccountInvoiceOption name. */
        public String invoiceOption = "NEVER_INVOICE";
        public boolean enabled = true;
        public volatile double balance;
        public double creditLimit;
        public boolean restricted;
        /** The users who may charge the account; empty for everyone. */
        public List<String> users = new ArrayList<>();
    }

    public static class JobData {
        public String id;
        public String username;
        public String documentName;
        public int pages;
        public int copies = 1;
        public boolean grayscale;
        public boolean duplex;
        public String paperSize = "A4";
        public String printer;
        @Nullable
        public String clientMachine;
        /** When it was printed (ISO instant). */
        public String time;
        /** Charged to: null for no account yet, "personal", or a shared account id. */
        @Nullable
        public String account;
        /** false: none of its settings may be changed. */
        public boolean editable = true;
        /** The settings as changed at a device; null while unchanged. */
        @JsonIgnore
        @Nullable
        public volatile PrintSettings modified;
    }

    public static class CostModel {
        public double grayscalePerPage;
        public double colorPerPage;
        /** Taken off each printed side of a duplex job. */
        public double duplexDiscountPerPage;
        public double scanPerPage;
        public double faxPerPage;
        /** Cost factor by paper size name (1 when not listed). */
        public Map<String, Double> paperSizeFactor = new LinkedHashMap<>();
    }

    public static class DeviceData {
        public long id;
        /** The device type id, e.g. "EXT_CANON". */
        public String type;
        public String name;
        public String networkAddress;
        public boolean enabled = true;
        /** The device's state as the host last saw it ("OK" or an error text). */
        public String status = "OK";
        public Map<String, String> config = new LinkedHashMap<>();
        /** DeviceAuthMode names. */
        public List<String> authModes = new ArrayList<>();
        public boolean cardPinRequired;
        public boolean idPinRequired;
        public boolean maskIdNumber;
        /** The user logged in by automatic and guest login. */
        @Nullable
        public String autoLoginUser;
        /** ExtDeviceFunction names the host tracks on the device (RELEASE: print release is on). */
        public List<String> functions = new ArrayList<>();
        /** Language tags offered for language selection; empty: no selection. */
        public List<String> languages = new ArrayList<>();
        /** Ids of the integrated scan actions on the device. */
        public List<Long> scanActions = new ArrayList<>();
        /** What the device reported it can do (device API). */
        public Map<String, List<String>> capabilities = new LinkedHashMap<>();

        // --- lifecycle ---
        // (status: "OK", or the error state the device reported last)
        /** When the device was created in the host (ISO instant); optional in the data file. */
        @Nullable
        public String created;
        /** The status text the device reported last, and whether a user was at the device. */
        @JsonIgnore
        public volatile String statusText = "";
        @JsonIgnore
        public volatile boolean inUse;
        @JsonIgnore
        @Nullable
        public volatile String warning;
        /** The deployment state a staged device reported last. */
        @JsonIgnore
        @Nullable
        public volatile String deploymentStatus;
        /** The user who logged in at the device last. */
        @JsonIgnore
        @Nullable
        public volatile String loggedInUser;
        /** The device object the host runs for the device (DeviceLifecycle); null while none runs. */
        @JsonIgnore
        @Nullable
        public volatile com.brarorex.server.lang.ext.device.ExtDevice extDevice;
    }

    public static class ScanActionData {
        public long id;
        public String label;
        /** A ScanActionType name. */
        public String type = "email";
        public boolean enabled = true;
        /** The users who may use the action; empty for everyone. */
        public List<String> users = new ArrayList<>();
        public List<PageData> pages = new ArrayList<>();
        /** Settings by mapping key (e.g. "scan-duplex"). */
        public Map<String, SettingData> settings = new LinkedHashMap<>();
        /** Values offered for a setting, by mapping key: [value name, label] pairs. */
        public Map<String, List<List<String>>> options = new LinkedHashMap<>();
        /** Labels of the settings, by mapping key. */
        public Map<String, String> labels = new LinkedHashMap<>();
        /** Fax contacts (fax actions). */
        public List<ContactData> phonebook = new ArrayList<>();
    }

    public static class PageData {
        public String title;
        public List<FieldData> fields = new ArrayList<>();
    }

    public static class FieldData {
        public String id;
        public String label;
        @Nullable
        public String value;
        public boolean required;
        /** A table option field has rows: the value first, then the columns shown. */
        @Nullable
        public List<List<String>> rows;
        @Nullable
        public String displayValue;
        public List<String> titles = new ArrayList<>();
        public List<Integer> widths = new ArrayList<>();
    }

    public static class SettingData {
        public String value;
        public boolean editable;
    }

    public static class ContactData {
        public String name;
        public String number;
        public String company = "";
    }

    public static class VendorCredential {
        public String vendorName;
        public String apiKey;
    }

    public static class ApiClient {
        public String clientId;
        public String clientSecret;
    }

    public static class GrowsIconData {
        /** ISO offset date-time. */
        public String createdAt;
        public String imageBase64;
        @Nullable
        public String modernImageBase64;
        /** Text by language tag; "default" for any other. */
        public Map<String, String> text = new LinkedHashMap<>();
    }

    /** A charge (negative amount) to a user's personal account or a shared account. */
    public record Transaction(Instant time, String username, String account, double amount, String description) {
    }

    public record ReleasedJob(String jobId, String username, long deviceId, String printer, double cost,
                              String account) {
    }

    public static final class ScanJobRecord {
        public final String id;
        public final long deviceId;
        public final String username;
        public final long scanActionId;
        public final Map<String, String> fields;
        public final Map<String, String> settings;
        @Nullable
        public final Long accountId;
        public final Instant started = Instant.now();
        @Nullable
        public volatile CompleteReason completeReason;
        @Nullable
        public volatile Instant completed;

        public ScanJobRecord(String id, long deviceId, String username, long scanActionId, Map<String, String> fields,
                             Map<String, String> settings, @Nullable Long accountId) {
            this.id = id;
            this.deviceId = deviceId;
            this.username = username;
            this.scanActionId = scanActionId;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
            this.accountId = accountId;
        }
    }

    // --- members added for vendor modules ---

    // --- canon ---
    /** The files attached to each scan job, in the order they came. */
    @JsonIgnore
    public final Map<String, List<byte[]>> scanJobFiles = new ConcurrentHashMap<>();
}
