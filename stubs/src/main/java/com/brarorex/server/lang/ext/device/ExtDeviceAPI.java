/*
 * Stands in for the host application server: the host's service for device modules (logins,
 * accounts and balances, device configuration, integrated scanning). Every answer is computed
 * from the state in HostData (seeded from the host data file) and the calls made before.
 */
package com.brarorex.server.lang.ext.device;

import biz.papercut.pcng.common.AccountCommentOption;
import biz.papercut.pcng.common.AccountInvoiceOption;
import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.LocaleUtils;
import biz.papercut.pcng.util.tuple.Pair;
import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.CurrencyFormatSymbols;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse.CardIDAuthStatus;
import com.brarorex.server.lang.grows.GrowsIconInfoResponse;
import com.brarorex.server.lang.scan.BasicScanAction;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.scan.ScanActionSettings;
import com.brarorex.server.lang.scan.ScanActionType;
import com.brarorex.server.lang.scan.fax.FaxContact;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.Page;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Currency;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtDeviceAPI {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceAPI.class);

    /** The host's messages for device modules (account names, release errors). */
    static final String MESSAGES = "biz.papercut.pcng.ext.device.messages";

    private final HostData data;
    private final ExtDeviceTypeRegistry registry;
    /** The locale a device's screen is shown in, by device id. */
    private final Map<Long, Locale> deviceLocales = new ConcurrentHashMap<>();
    private final AtomicLong scanJobCounter = new AtomicLong();

    public ExtDeviceAPI(HostData data, ExtDeviceTypeRegistry registry) {
        this.data = data;
        this.registry = registry;
    }

    // ----- devices -----

    HostData.DeviceData device(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null) {
            throw new ApplicationException("Unknown device " + deviceId);
        }
        return device;
    }

    public boolean isDeviceEnabled(long deviceId) throws ApplicationException {
        return device(deviceId).enabled;
    }

    /** The value of a device config key; "" when neither the device nor the defaults set it. */
    public String getDeviceConfig(long deviceId, String key) {
        return data.deviceConfig(device(deviceId), key);
    }

    public String getServerConfig(String key, String defaultValue) {
        return data.serverConfig.getOrDefault(key, defaultValue);
    }

    public ExtDeviceType getRegisteredDeviceType(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        if (type == null) {
            throw new ApplicationException("Device type " + device.type + " of device " + deviceId + " is not registered");
        }
        return type;
    }

    public Set<ExtDeviceFunction> getDeviceFunctions(long deviceId) {
        Set<ExtDeviceFunction> functions = EnumSet.noneOf(ExtDeviceFunction.class);
        device(deviceId).functions.forEach(f -> functions.add(ExtDeviceFunction.getEnum(f)));
        return functions;
    }

    public boolean isPrintReleaseEnabled(long deviceId) {
        return getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE);
    }

    public boolean isReleaseAllEnabled(long deviceId) {
        ExtDeviceType type = registry.getExtDeviceType(device(deviceId).type);
        return isYes(getDeviceConfig(deviceId, "system.release-all.enabled")) && (type == null || type.isAllowReleaseAll());
    }

    public boolean isAccountConfirmationEnabled(long deviceId) {
        ExtDeviceType type = registry.getExtDeviceType(device(deviceId).type);
        return isYes(getDeviceConfig(deviceId, "system.account-confirmation.enabled"))
                && (type == null || type.isAccountConfirmation());
    }

    /** For a device: its "system.modern-ui" config when set; otherwise (and with no device) the server's. */
    public boolean isUseModernUi(@Nullable Long deviceId) {
        if (deviceId != null && ExtDeviceCommon.isNotBlankOrDefault(getDeviceConfig(deviceId, "system.modern-ui"))) {
            return isYes(getDeviceConfig(deviceId, "system.modern-ui"));
        }
        return isYes(getServerConfig("ext-device.modern-ui", "Y"));
    }

    /** Removes the capabilities named in remove, then adds (or replaces) those in add. */
    public void updateDeviceCapabilities(long deviceId, @Nullable List<String> remove,
                                         @Nullable Map<String, List<String>> add) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            if (remove != null) {
                remove.forEach(device.capabilities::remove);
            }
            if (add != null) {
                add.forEach((key, values) -> device.capabilities.put(key, List.copyOf(values)));
            }
        }
        logger.debug("Capabilities of device {} now {}", deviceId, device.capabilities);
    }

    public String getServerNetworkAddress() {
        return getServerConfig("server.network-address", "127.0.0.1");
    }

    public int getServerSslPort() {
        return Integer.parseInt(getServerConfig("server.ssl-port", "9192"));
    }

    // ----- locales -----

    public void setUserLocale(long deviceId, Locale locale) {
        device(deviceId);
        deviceLocales.put(deviceId, locale);
    }

    /** The locale last set for the device's screen, else the device's "system.locale", else the server's. */
    public Locale getUserLocale(long deviceId) {
        Locale locale = deviceLocales.get(deviceId);
        if (locale == null) {
            locale = LocaleUtils.getLocaleFromString(getDeviceConfig(deviceId, "system.locale"));
        }
        return locale != null ? locale : serverLocale();
    }

    public void setUserDefaultLocale(String username, Locale locale) {
        user(username).locale = locale.toLanguageTag();
    }

    public boolean isLanguageSelectionEnabled(long deviceId) {
        return !device(deviceId).languages.isEmpty();
    }

    public List<Locale> getLanguageSelectionLocales(long deviceId) {
        return device(deviceId).languages.stream().map(Locale::forLanguageTag).toList();
    }

    Locale serverLocale() {
        return Optional.ofNullable(LocaleUtils.getLocaleFromString(getServerConfig("default-locale", "en")))
                .orElse(Locale.ENGLISH);
    }

    Locale localeOf(HostData.UserData user) {
        return Optional.ofNullable(LocaleUtils.getLocaleFromString(user.locale)).orElseGet(this::serverLocale);
    }

    String message(String key, Locale locale, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES, locale, ExtDeviceAPI.class.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }

    // ----- login -----

    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        return new AuthenticationOptions(authModes(device), device.cardPinRequired, device.idPinRequired,
                device.maskIdNumber).withAutoLoginAndCardAssociation(device.autoLoginUser,
                type != null && type.isAllowSelfAssociationWithCard());
    }

    private static Set<DeviceAuthMode> authModes(HostData.DeviceData device) {
        Set<DeviceAuthMode> modes = EnumSet.noneOf(DeviceAuthMode.class);
        device.authModes.forEach(m -> modes.add(DeviceAuthMode.valueOf(m)));
        return modes;
    }

    public AuthResponse authenticateAsAutoLogin(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        Set<DeviceAuthMode> modes = authModes(device);
        HostData.UserData user = data.findUser(device.autoLoginUser);
        if (!modes.contains(DeviceAuthMode.AUTO_LOGIN) && !modes.contains(DeviceAuthMode.GUEST) || user == null) {
            return AuthResponse.failure("Automatic login is not set up on this device.");
        }
        return recordLogin(deviceId, new AuthResponse(true, user.username, null, -1));
    }

    public UserPasswordAuthResponse authenticateUserWithPassword(long deviceId, String username, String password) {
        if (!authModes(device(deviceId)).contains(DeviceAuthMode.USERNAME)) {
            return new UserPasswordAuthResponse(false, null, CardIDAuthStatus.LOGIN_METHOD_DISABLED.getDescription());
        }
        HostData.UserData user = checkPassword(username, password);
        return user == null ? new UserPasswordAuthResponse(false, null, "Invalid username or password.")
                : recordLogin(deviceId, new UserPasswordAuthResponse(true, user.username, null));
    }

    @Nullable
    private HostData.UserData checkPassword(String username, String password) {
        HostData.UserData user = data.findUser(username);
        return user != null && user.password != null && user.password.equals(password) ? user : null;
    }

    public CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNumber, @Nullable String pin) {
        HostData.DeviceData device = device(deviceId);
        Set<DeviceAuthMode> modes = authModes(device);
        if (!modes.contains(DeviceAuthMode.CARD)) {
            return new CardIDAuthResponse(CardIDAuthStatus.LOGIN_METHOD_DISABLED, null);
        }
        HostData.UserData user = data.findUserByCard(cardNumber.trim());
        if (user == null) {
            ExtDeviceType type = registry.getExtDeviceType(device.type);
            boolean mayAssociate = type != null && type.isAllowSelfAssociationWithCard()
                    && modes.contains(DeviceAuthMode.USERNAME);
            return new CardIDAuthResponse(mayAssociate ? CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION
                    : CardIDAuthStatus.UNKNOWN_CARD, null);
        }
        CardIDAuthResponse response = recordLogin(deviceId, checkPin(user, device.cardPinRequired, pin, true));
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        if (!response.isSuccess() || type == null || !type.isAutoReleaseOnly()) {
            return response;
        }
        // a device of an auto-release only type has no release screen: the login releases the user's held jobs
        int released = new ExtDeviceReleaseAPI(data, this).releaseAllHeldPrintJobs(deviceId, user.username).jobsReleased;
        return new CardIDAuthResponse(CardIDAuthStatus.SUCCESS, user.username, released);
    }

    public CardIDAuthResponse authenticateUserWithID(long deviceId, String idNumber, @Nullable String pin) {
        HostData.DeviceData device = device(deviceId);
        if (!authModes(device).contains(DeviceAuthMode.ID)) {
            return new CardIDAuthResponse(CardIDAuthStatus.LOGIN_METHOD_DISABLED, null);
        }
        HostData.UserData user = data.findUserByIdNumber(idNumber.trim());
        if (user == null) {
            return new CardIDAuthResponse(CardIDAuthStatus.UNKNOWN_ID, null);
        }
        return recordLogin(deviceId,
                checkPin(user, device.idPinRequired, pin, isYes(getServerConfig("ext-device.allow-new-pin-for-id-num", "Y"))));
    }

    private static CardIDAuthResponse checkPin(HostData.UserData user, boolean pinRequired, @Nullable String pin,
                                               boolean mayChooseNewPin) {
        if (pinRequired) {
            if (user.pin == null || user.pin.isBlank()) {
                return new CardIDAuthResponse(mayChooseNewPin ? CardIDAuthStatus.NEW_PIN_REQUIRED
                        : CardIDAuthStatus.INVALID_PIN, null);
            }
            if (pin == null || pin.isBlank()) {
                return new CardIDAuthResponse(CardIDAuthStatus.PIN_REQUIRED, null);
            }
            if (!user.pin.equals(pin)) {
                return new CardIDAuthResponse(CardIDAuthStatus.INVALID_PIN, null);
            }
        }
        return new CardIDAuthResponse(CardIDAuthStatus.SUCCESS, user.username);
    }

    /** Links an unknown card to the user the username and password name; the user is not logged in. */
    public AuthResponse associateCardNoWithUserWithUsernamePassword(long deviceId, String username, String password,
                                                                    String cardNumber) {
        device(deviceId);
        synchronized (data) {
            HostData.UserData user = checkPassword(username, password);
            if (user == null) {
                return new UserPasswordAuthResponse(false, null, "Invalid username or password.");
            }
            HostData.UserData owner = data.findUserByCard(cardNumber.trim());
            if (owner != null && owner != user) {
                return new UserPasswordAuthResponse(false, null, "The card is already linked to another user.");
            }
            user.cardNumber = cardNumber.trim();
            return new UserPasswordAuthResponse(true, user.username, null);
        }
    }

    /** Sets the first PIN of the user with the ID number (a PIN once set is not replaced here). */
    public SetPINResponse resetUserIDPin(String idNumber, String pin) {
        synchronized (data) {
            return setFirstPin(data.findUserByIdNumber(idNumber.trim()), pin, "The ID number is not known.");
        }
    }

    public SetPINResponse resetUserCardPin(long deviceId, String cardNumber, String pin) {
        device(deviceId);
        synchronized (data) {
            return setFirstPin(data.findUserByCard(cardNumber.trim()), pin, "The card is not known.");
        }
    }

    private static SetPINResponse setFirstPin(@Nullable HostData.UserData user, String pin, String unknownMessage) {
        if (user == null) {
            return new SetPINResponse(false, unknownMessage);
        }
        if (user.pin != null && !user.pin.isBlank()) {
            return new SetPINResponse(false, "A PIN is already set.");
        }
        if (!pin.matches("\\d{4,}")) {
            return new SetPINResponse(false, "The PIN must have at least 4 digits.");
        }
        user.pin = pin;
        return new SetPINResponse(true, null);
    }

    // ----- users and accounts -----

    HostData.UserData user(String username) {
        HostData.UserData user = data.findUser(username);
        if (user == null) {
            throw new ApplicationException("Unknown user " + username);
        }
        return user;
    }

    @Nullable
    public BasicUserDetails getBasicUserDetails(String username) {
        HostData.UserData user = data.findUser(username);
        return user == null ? null : new BasicUserDetails(user.fullName);
    }

    @Nullable
    public AccountSelectionOptions getUserAccountSelectionOptions(String username, long deviceId) {
        HostData.UserData user = data.findUser(username);
        if (user == null) {
            return null;
        }
        SharedAccount autoCharged = "AUTO_SHARED".equals(user.accountSelection) && user.autoChargeAccountId != null
                ? getSharedAccountById(user.autoChargeAccountId) : null;
        SharedAccount defaultAccount = user.defaultSharedAccountId == null ? null
                : getSharedAccountById(user.defaultSharedAccountId);
        return new AccountSelectionOptions("SELECT".equals(user.accountSelection), "LIST".equals(user.selectFrom),
                "CODE".equals(user.selectFrom), user.advancedAccountOptions, autoCharged, defaultAccount)
                .withPersonalAccountAllowed(user.personalAccount);
    }

    public boolean isAccountSelectionRequired(String username, long deviceId) {
        AccountSelectionOptions options = getUserAccountSelectionOptions(username, deviceId);
        return options != null && options.isAccountSelectionRequired();
    }

    /** The personal account (id -1) when the user may charge it. */
    public Optional<SharedAccount> getPersonalAccount(String username, Locale locale, long deviceId) {
        HostData.UserData user = data.findUser(username);
        if (user == null || !user.personalAccount) {
            return Optional.empty();
        }
        return Optional.of(new SharedAccount(-1L, message("ExtDeviceAPI.personal-account", locale != null ? locale : serverLocale()), null, null, null,
                null, null, null, true, 0));
    }

    @Nullable
    public SharedAccount getSharedAccountById(long accountId) {
        HostData.AccountData account = data.findAccount(accountId);
        return account == null ? null : toSharedAccount(account);
    }

    SharedAccount toSharedAccount(HostData.AccountData a) {
        Long parentId = a.subName == null ? null : data.sharedAccounts.stream()
                .filter(p -> p.subName == null && p.parentName.equals(a.parentName))
                .map(p -> p.id).findFirst().orElse(null);
        int subAccounts = a.subName != null ? 0 : (int) data.sharedAccounts.stream()
                .filter(s -> s.subName != null && s.parentName.equals(a.parentName)).count();
        return new SharedAccount(a.id, a.parentName, a.subName, a.parentCode, a.subCode,
                AccountInvoiceOption.valueOf(a.invoiceOption), AccountCommentOption.valueOf(a.commentOption),
                parentId, a.enabled, subAccounts);
    }

    static String fullName(HostData.AccountData a) {
        return a.subName == null ? a.parentName : a.parentName + "\\" + a.subName;
    }

    /** The shared accounts the user may charge (disabled ones included), by full name. */
    Stream<HostData.AccountData> accountsOf(String username) {
        return data.sharedAccounts.stream()
                .filter(a -> a.users.isEmpty() || a.users.stream().anyMatch(username::equalsIgnoreCase))
                .sorted(Comparator.comparing(ExtDeviceAPI::fullName, String.CASE_INSENSITIVE_ORDER));
    }

    public List<SharedAccount> getUserSharedAccounts(long deviceId, String username, boolean parentsOnly, int offset,
                                                     int limit) {
        return getUserSharedAccounts(deviceId, username, parentsOnly, offset, limit, false);
    }

    /** The enabled shared accounts of the user; with defaultAccount, the user's default account comes first. */
    public List<SharedAccount> getUserSharedAccounts(long deviceId, String username, boolean parentsOnly, int offset,
                                                     int limit, boolean defaultAccount) {
        HostData.UserData user = user(username);
        List<HostData.AccountData> accounts = accountsOf(username)
                .filter(a -> a.enabled && (!parentsOnly || a.subName == null))
                .collect(Collectors.toCollection(ArrayList::new));
        if (defaultAccount && user.defaultSharedAccountId != null) {
            accounts.stream().filter(a -> a.id == user.defaultSharedAccountId).findFirst().ifPresent(a -> {
                accounts.remove(a);
                accounts.addFirst(a);
            });
        }
        return page(accounts.stream().map(this::toSharedAccount), offset, limit);
    }

    /** Enabled accounts of the user whose full name (and, with matchCodes, code) contains the text. */
    public List<SharedAccount> searchUserSharedAccountsByName(long deviceId, String username, boolean parentsOnly,
                                                              String text, boolean matchCodes, int offset, int limit) {
        String search = text.trim().toLowerCase(Locale.ROOT);
        return page(accountsOf(username)
                .filter(a -> a.enabled && (!parentsOnly || a.subName == null))
                .filter(a -> fullName(a).toLowerCase(Locale.ROOT).contains(search)
                        || matchCodes && fullCode(a).toLowerCase(Locale.ROOT).contains(search))
                .map(this::toSharedAccount), offset, limit);
    }

    /** The account of the user with the code: "parent" or "parent-sub". */
    @Nullable
    public SharedAccount getSharedAccountByFullCode(long deviceId, String username, String code) {
        return accountsOf(username).filter(a -> fullCode(a).equalsIgnoreCase(code.trim()))
                .findFirst().map(this::toSharedAccount).orElse(null);
    }

    private static String fullCode(HostData.AccountData a) {
        String parent = Objects.toString(a.parentCode, "");
        return a.subName == null ? parent : parent + "-" + Objects.toString(a.subCode, "");
    }

    private static <T> List<T> page(Stream<T> items, int offset, int limit) {
        Stream<T> result = items.skip(Math.max(0, offset));
        return new ArrayList<>(limit > 0 ? result.limit(limit).toList() : result.toList());
    }

    public AvailableCreditAndBalance getAvailableCreditAndBalance(long deviceId, String username,
                                                                  @Nullable Long accountId) {
        device(deviceId);
        return getAvailableCreditAndBalance(username, accountId);
    }

    /** Of the user's personal account when accountId is null (or -1), else of the shared account. */
    public AvailableCreditAndBalance getAvailableCreditAndBalance(String username, @Nullable Long accountId) {
        if (accountId == null || accountId == -1L) {
            HostData.UserData user = user(username);
            return new AvailableCreditAndBalance(user.balance, user.balance + user.creditLimit, user.creditLimit,
                    user.restricted);
        }
        HostData.AccountData account = data.findAccount(accountId);
        if (account == null) {
            throw new ApplicationException("Unknown shared account " + accountId);
        }
        return new AvailableCreditAndBalance(account.balance, account.balance + account.creditLimit,
                account.creditLimit, account.restricted);
    }

    // ----- money -----

    Currency currency() {
        return Currency.getInstance(getServerConfig("currency", "USD"));
    }

    public String formatBalance(double amount, Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency());
        return format.format(amount);
    }

    public String formatCost(double amount, Locale locale) {
        return formatBalance(amount, locale);
    }

    public CurrencyFormatSymbols getCurrencyFormatSymbols(Locale locale) {
        return new CurrencyFormatSymbols(locale, currency());
    }

    /** What a page of a job of the type costs (no volume pricing: both rates are the same). */
    public PerPageCostModel getJobCostModel(long deviceId, String username, @Nullable Long accountId, JobType jobType) {
        device(deviceId);
        HostData.CostModel model = data.costModel;
        double perPage = switch (jobType) {
            case SCAN -> model.scanPerPage;
            case FAX -> model.faxPerPage;
            case COPY -> model.grayscalePerPage;
        };
        return new PerPageCostModel(perPage, perPage);
    }

    // ----- integrated scanning -----

    private Stream<HostData.ScanActionData> scanActionsOf(long deviceId, String username) {
        HostData.DeviceData device = device(deviceId);
        return data.scanActions.stream()
                .filter(a -> device.scanActions.contains(a.id))
                .filter(a -> a.users.isEmpty() || a.users.stream().anyMatch(username::equalsIgnoreCase));
    }

    public boolean hasIntegratedScanActions(long deviceId, String username, boolean enabledOnly) {
        return scanActionsOf(deviceId, username).anyMatch(a -> a.enabled || !enabledOnly);
    }

    public List<BasicScanAction> getIntegratedScanActions(long deviceId, String username, @Nullable Long accountId) {
        return scanActionsOf(deviceId, username).map(a -> new BasicScanAction(a.id, a.label, a.type, a.enabled)).toList();
    }

    /** The action when the user may use it on the device; null otherwise. */
    @Nullable
    public DetailedScanAction getIntegratedScanAction(long deviceId, String username, long scanActionId,
                                                      @Nullable Long accountId) {
        return scanActionsOf(deviceId, username).filter(a -> a.id == scanActionId).findFirst()
                .map(ExtDeviceAPI::toDetailedScanAction).orElse(null);
    }

    private static DetailedScanAction toDetailedScanAction(HostData.ScanActionData a) {
        List<Page> pages = a.pages.stream().map(p -> new Page(p.title, p.fields.stream().map(f -> f.rows == null
                ? new Field(f.id, f.label, f.value, f.required)
                : new TableOptionField(f.id, f.label, f.value, f.required, f.displayValue, f.titles, f.widths, f.rows))
                .toList())).toList();
        Map<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>> settings = new LinkedHashMap<>();
        a.settings.forEach((key, s) -> settings.put(key, Pair.from(HostData.scanSetting(key, s.value), s.editable)));
        Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> options = new LinkedHashMap<>();
        a.options.forEach((key, values) -> options.put(key, values.stream()
                .<Pair<? extends org.apache.commons.lang.enums.Enum, String>>map(v ->
                        Pair.from(HostData.scanSetting(key, v.get(0)), v.get(1)))
                .toList()));
        boolean fax = a.type.startsWith("fax");
        return new DetailedScanAction(a.id, a.label, a.type, a.enabled, pages, new ScanActionSettings(settings), options,
                a.labels, fax && !a.phonebook.isEmpty());
    }

    public boolean isManualEntrySupported(long scanActionId) {
        HostData.ScanActionData action = data.findScanAction(scanActionId);
        return action != null && ScanActionType.fax_manual.name().equals(action.type);
    }

    /** The action's phonebook entries whose name, company or number contain the search text. */
    public List<FaxContact> getFaxPhonebook(String username, long scanActionId, String searchText) {
        HostData.ScanActionData action = data.findScanAction(scanActionId);
        if (action == null) {
            return List.of();
        }
        String search = searchText.trim().toLowerCase(Locale.ROOT);
        return action.phonebook.stream()
                .filter(c -> (c.name + " " + c.company + " " + c.number).toLowerCase(Locale.ROOT).contains(search))
                .map(c -> new FaxContact(c.name, c.number, c.company)).toList();
    }

    /** The rows of a table option field with a cell that contains the search text. */
    public List<List<String>> getScanActionTableOptionRows(long scanActionId, String fieldId, String searchText) {
        HostData.ScanActionData action = data.findScanAction(scanActionId);
        String search = searchText.trim().toLowerCase(Locale.ROOT);
        return action == null ? List.of() : action.pages.stream().flatMap(p -> p.fields.stream())
                .filter(f -> f.id.equals(fieldId) && f.rows != null).flatMap(f -> f.rows.stream())
                .filter(row -> row.stream().anyMatch(cell -> cell.toLowerCase(Locale.ROOT).contains(search)))
                .toList();
    }

    /** The scan settings named in the map (mapping key to value name); blank values and other keys are left out. */
    public Map<String, org.apache.commons.lang.enums.Enum> createScanJobSettingsFromStringMap(Map<String, String> values) {
        Map<String, org.apache.commons.lang.enums.Enum> settings = new LinkedHashMap<>();
        values.forEach((key, name) -> {
            if (name != null && !name.isBlank() && SCAN_SETTING_KEYS.contains(key)) {
                settings.put(key, HostData.scanSetting(key, name));
            }
        });
        return settings;
    }

    /** Records a new scan job; ERROR when the action is not available or a required field is blank. */
    public IntegratedScanResponse integratedScanJobStarted(long deviceId, String username, long scanActionId,
                                                           List<Field> fields,
                                                           Map<String, org.apache.commons.lang.enums.Enum> settings,
                                                           @Nullable Long accountId) {
        DetailedScanAction action = getIntegratedScanAction(deviceId, username, scanActionId, accountId);
        if (action == null || !action.isEnabled()) {
            return new IntegratedScanResponse(null, IntegratedScanResponse.Status.ERROR,
                    "The scan action is not available.");
        }
        Map<String, String> values = new LinkedHashMap<>();
        fields.forEach(f -> values.put(f.getId(), f.getValue()));
        for (Field field : action.getAllFields()) {
            String value = values.get(field.getId());
            if (field.isRequired() && (value == null || value.isBlank())) {
                return new IntegratedScanResponse(null, IntegratedScanResponse.Status.ERROR,
                        "Please fill in " + field.getLabel() + ".");
            }
        }
        Map<String, String> settingNames = new LinkedHashMap<>();
        settings.forEach((key, value) -> settingNames.put(key, value.getName()));
        String jobId = "scan-" + scanJobCounter.incrementAndGet();
        data.scanJobs.put(jobId, new HostData.ScanJobRecord(jobId, deviceId, username, scanActionId, values,
                settingNames, accountId));
        logger.info("Scan job {} started on device {} by {} with action {}", jobId, deviceId, username, scanActionId);
        return new IntegratedScanResponse(jobId, IntegratedScanResponse.Status.OK, null);
    }

    /** Records how a scan job ended; a job already ended keeps its first outcome. */
    public void integratedScanJobCompleted(String scanJobId, JobCompleteRequest request) {
        HostData.ScanJobRecord job = data.scanJobs.get(scanJobId);
        if (job == null) {
            logger.warn("Completion of unknown scan job {}: {}", scanJobId, request);
            return;
        }
        synchronized (job) {
            if (job.completeReason == null) {
                job.completeReason = request.getReason();
                job.completed = java.time.Instant.now();
            }
        }
        logger.info("Scan job {} ended: {}", scanJobId, job.completeReason);
    }

    // ----- login screen icon -----

    public GrowsIconInfoResponse getLocalizedGrowsIconInfoForLogin(Locale locale) {
        HostData.GrowsIconData icon = data.growsIcon;
        if (icon == null) {
            return GrowsIconInfoResponse.invalid();
        }
        String text = Optional.ofNullable(icon.text.get(locale.toLanguageTag()))
                .or(() -> Optional.ofNullable(icon.text.get(locale.getLanguage())))
                .orElse(icon.text.get("default"));
        Base64.Decoder decoder = Base64.getDecoder();
        return new GrowsIconInfoResponse(true, OffsetDateTime.parse(icon.createdAt), decoder.decode(icon.imageBase64),
                icon.modernImageBase64 == null ? null : decoder.decode(icon.modernImageBase64), text);
    }

    // ----- device API clients -----

    /** The secret of a version 2 device API client; null for an unknown client. */
    @Nullable
    public String getDeviceApiClientSecret(String clientId) {
        return data.deviceApiClients.stream().filter(c -> c.clientId.equals(clientId)).map(c -> c.clientSecret)
                .findFirst().orElse(null);
    }

    static boolean isYes(@Nullable String value) {
        return "Y".equalsIgnoreCase(value);
    }

    // --- lifecycle ---
    // What a running device reports back about itself, recorded in the device's host data.

    /** Records the device's status text and whether a user is at the device. */
    public void updateDeviceStatus(long deviceId, boolean inUse, @Nullable String status) {
        HostData.DeviceData device = device(deviceId);
        device.inUse = inUse;
        device.statusText = status == null ? "" : status;
        logger.debug("Device {} status: {}{}", deviceId, device.statusText, inUse ? " (in use)" : "");
    }

    public DeviceStatus getDeviceStatus(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        return new DeviceStatus(device.inUse, device.statusText, device.status);
    }

    /** Puts the device in the error state the text names; a blank text clears it. */
    public void setDeviceErrorState(long deviceId, @Nullable String error) {
        HostData.DeviceData device = device(deviceId);
        device.status = error == null || error.isBlank() ? "OK" : error;
        if (!"OK".equals(device.status)) {
            logger.info("Device {} in error: {}", deviceId, device.status);
        }
    }

    public void setDeviceErrorState(long deviceId, Throwable error) {
        String message = error.getMessage();
        setDeviceErrorState(deviceId, message == null || message.isBlank() ? error.getClass().getSimpleName() : message);
    }

    public void clearDeviceErrorState(long deviceId) {
        setDeviceErrorState(deviceId, (String) null);
    }

    /** Sets the warning the device shows; null (or blank) clears it. */
    public void setDeviceWarning(long deviceId, @Nullable String warning) {
        device(deviceId).warning = warning == null || warning.isBlank() ? null : warning;
    }

    /** Sets a device config value (the configuration check writes defaults); null removes the device's own value. */
    public void setDeviceConfig(long deviceId, String key, @Nullable String value) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            if (value == null) {
                device.config.remove(key);
            } else {
                device.config.put(key, value);
            }
        }
    }

    /** A successful login makes the user the one logged in at the device (ExtDeviceIntegrationAPI). */
    private <R extends AuthResponse> R recordLogin(long deviceId, R response) {
        if (response.isSuccess()) {
            device(deviceId).loggedInUser = response.getUserName();
        }
        return response;
    }

    /** The device object the host runs for the device, when one of the given class runs. */
    public <T> Optional<T> findDevice(long deviceId, Class<T> deviceClass) {
        return Optional.ofNullable(device(deviceId).extDevice).filter(deviceClass::isInstance).map(deviceClass::cast);
    }

    /** A device's state as its device object reported it. */
    public static final class DeviceStatus {
        private final boolean inUse;
        private final String statusText;
        private final String errorState;

        DeviceStatus(boolean inUse, String statusText, String errorState) {
            this.inUse = inUse;
            this.statusText = statusText;
            this.errorState = errorState;
        }

        public boolean isInUse() {
            return inUse;
        }

        public String getStatusText() {
            return statusText;
        }

        /** "OK" or the error the device is in. */
        public String getErrorState() {
            return errorState;
        }
    }

    // --- members added for vendor modules ---

    // --- ricoh ---
    /** The cost of one page of the size: the colour or grayscale rate, less the duplex discount, times the size factor. */
    public double calculatePageCost(long deviceId, @Nullable String username, @Nullable Long accountId,
                                    com.brarorex.server.lang.PaperSizeEnum paperSize, boolean grayscale, boolean duplex) {
        device(deviceId);
        HostData.CostModel model = data.costModel;
        double perPage = (grayscale ? model.grayscalePerPage : model.colorPerPage) - (duplex ? model.duplexDiscountPerPage : 0);
        return Math.max(0, perPage) * model.paperSizeFactor.getOrDefault(paperSize.getName(), 1.0);
    }

    /** The user's own language; null when the user has none (or is unknown). */
    @Nullable
    public Locale getUserDefaultLocale(@Nullable String username) {
        HostData.UserData user = data.findUser(username);
        return user == null ? null : LocaleUtils.getLocaleFromString(user.locale);
    }

    @Nullable
    public UserDetails getUserDetails(long deviceId, String username) {
        device(deviceId);
        HostData.UserData user = data.findUser(username);
        return user == null ? null : new UserDetails(user.fullName, user.email, null);
    }

    /** Colour copies are limited for a restricted user whose credit does not pay one colour page. */
    public boolean allowColorCopying(long deviceId, String username) {
        AvailableCreditAndBalance credit = getAvailableCreditAndBalance(deviceId, username, null);
        return !credit.isRestricted() || credit.getAvailableCredit()
                >= calculatePageCost(deviceId, username, null, com.brarorex.server.lang.PaperSizeEnum.A4, false, false);
    }

    /** Device config "system.device-upgrading": "Y" while the host upgrades the device to a newer type. */
    public boolean isDeviceUpgrading(long deviceId) {
        return isYes(getDeviceConfig(deviceId, "system.device-upgrading"));
    }

    public void setDeviceUpgradingConfig(long deviceId, boolean upgrading) {
        setDeviceConfig(deviceId, "system.device-upgrading", upgrading ? "Y" : "N");
    }

    /** Replaces the capabilities the device reported. */
    public void setDeviceCapabilities(long deviceId,
                                      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            device.capabilities.clear();
            capabilities.forEach((key, values) -> device.capabilities.put(key,
                    values.stream().map(org.apache.commons.lang.enums.Enum::getName).toList()));
        }
    }

    /** The capabilities the device reported, as values of their kind; null when it reported none. */
    @Nullable
    public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> getDeviceCapabilities(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> result = new LinkedHashMap<>();
        synchronized (device) {
            if (device.capabilities.isEmpty()) {
                return null;
            }
            device.capabilities.forEach((key, names) -> {
                Class<?> kind = Map.<String, Class<?>>of(
                        com.brarorex.server.lang.scan.IntegratedScanSupportedEnum.getMappingKey(),
                        com.brarorex.server.lang.scan.IntegratedScanSupportedEnum.class,
                        SupportsLanguageSelection.getMappingKey(), SupportsLanguageSelection.class,
                        SupportsPrintReleaseAccountSelection.getMappingKey(), SupportsPrintReleaseAccountSelection.class)
                        .get(key);
                try {
                    result.put(key, names.stream().map(name -> kind != null
                            ? org.apache.commons.lang.enums.EnumUtils.getEnum(kind, name)
                            : HostData.scanSetting(key, name)).filter(Objects::nonNull).toList());
                } catch (IllegalArgumentException e) {
                    logger.debug("Capability {} of device {} is not one the host knows", key, deviceId);
                }
            });
        }
        return result;
    }

    // --- canon ---
    /**
     * The folder printers upload scanned files to over WebDAV, one sub-folder per scan job: the
     * server config "system.scan.webdav.root-dir", else "back-end-webdav" in the temporary folder.
     */
    public String getScanRuntimeWebDavRootDirectory(com.brarorex.server.lang.service.ConfigManager configManager) {
        String configured = configManager.getString("system.scan.webdav.root-dir");
        java.nio.file.Path root = configured != null && !configured.isBlank() ? java.nio.file.Path.of(configured)
                : java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "back-end-webdav");
        try {
            java.nio.file.Files.createDirectories(root);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Cannot create the WebDAV folder " + root, e);
        }
        return root.toString();
    }

    /** Attaches a scanned file (read to its end and closed) to a running scan job. */
    public IntegratedScanResponse integratedScanJobAttachFile(String scanJobId, java.io.InputStream content) {
        HostData.ScanJobRecord job = data.scanJobs.get(scanJobId);
        if (job == null || job.completeReason != null) {
            return new IntegratedScanResponse(scanJobId, IntegratedScanResponse.Status.ERROR,
                    "No running scan job " + scanJobId);
        }
        try (java.io.InputStream in = content) {
            data.scanJobFiles.computeIfAbsent(scanJobId, id -> new java.util.concurrent.CopyOnWriteArrayList<>())
                    .add(in.readAllBytes());
        } catch (java.io.IOException e) {
            return new IntegratedScanResponse(scanJobId, IntegratedScanResponse.Status.ERROR, e.getMessage());
        }
        logger.info("File attached to scan job {}", scanJobId);
        return new IntegratedScanResponse(scanJobId, IntegratedScanResponse.Status.SUCCESS, null);
    }

    // --- sharp ---
    /** Open escrow transactions by id. */
    private final Map<String, Escrow> escrows = new ConcurrentHashMap<>();
    private final AtomicLong escrowCounter = new AtomicLong();
    /** The device job ids of each completed integrated scan job (the job event store). */
    public final Map<String, List<String>> scanJobDeviceJobs = new ConcurrentHashMap<>();
    /** The auto-setup tasks started, by task id. */
    public final Map<String, biz.papercut.pcng.service.device.autosetup.sharp.SharpAutoSetupParams> autoSetupTasks =
            new ConcurrentHashMap<>();

    private record Escrow(String id, long deviceId, String username, @Nullable Long accountId, double amount,
                          double balance) implements EscrowTransactionDetails {
        @Override
        public String getEscrowTransactionId() {
            return id;
        }

        @Override
        public double getEscrowAmount() {
            return amount;
        }

        @Override
        public double getBalance() {
            return balance;
        }

        @Override
        public Long getSharedAccountId() {
            return accountId;
        }
    }

    /** The answer to a device registering itself by name. */
    public static final class RegisterDeviceResponse {
        private final boolean success;
        private final long deviceId;
        @Nullable
        private final String errorMessage;

        RegisterDeviceResponse(boolean success, long deviceId, @Nullable String errorMessage) {
            this.success = success;
            this.deviceId = deviceId;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return success;
        }

        public long getDeviceId() {
            return deviceId;
        }

        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /** A printer registers itself: the device of the host data with that name, of that registered type. */
    public RegisterDeviceResponse registerDevice(String name, String type, Set<String> options) {
        if (registry.getExtDeviceType(type) == null) {
            return new RegisterDeviceResponse(false, -1, "Device type " + type + " is not registered");
        }
        HostData.DeviceData device = data.devices.stream().filter(d -> d.name.equalsIgnoreCase(name.trim()))
                .findFirst().orElse(null);
        if (device == null) {
            return new RegisterDeviceResponse(false, -1, "No device named " + name + " in the host");
        }
        if (!device.type.equals(type)) {
            return new RegisterDeviceResponse(false, -1, "Device " + name + " is of type " + device.type);
        }
        logger.info("Device {} ({}) registered by the printer", device.id, name);
        if (device.extDevice instanceof ExtDeviceCommon extDevice) {
            extDevice.deviceRegistered(device.networkAddress);
        }
        return new RegisterDeviceResponse(true, device.id, null);
    }

    public void setDeviceSerialNumber(long deviceId, String serialNumber) {
        setDeviceConfig(deviceId, "system.serial-number", serialNumber);
    }

    /** A warning for the application log. */
    public void appLogWarn(long deviceId, String message) {
        logger.warn("Application log, device {}: {}", deviceId, message);
    }

    /** Copies are limited for a restricted user whose credit does not pay one grayscale page. */
    public boolean allowCopying(long deviceId, String username) {
        AvailableCreditAndBalance credit = getAvailableCreditAndBalance(deviceId, username, null);
        return !credit.isRestricted() || credit.getAvailableCredit()
                >= calculatePageCost(deviceId, username, null, com.brarorex.server.lang.PaperSizeEnum.A4, true, false);
    }

    /** The card check of a login, without the user becoming the one logged in at the device. */
    public CardIDAuthResponse authenticateUserWithCardNoLogging(long deviceId, String cardNumber, @Nullable String pin) {
        HostData.DeviceData device = device(deviceId);
        String loggedIn = device.loggedInUser;
        CardIDAuthResponse response = authenticateUserWithCard(deviceId, cardNumber, pin);
        device.loggedInUser = loggedIn;
        return response;
    }

    /** Holds back the account's available credit for a job done at the device until it is charged or cancelled. */
    public EscrowTransactionDetails beginEscrowTransaction(long deviceId, String username, @Nullable Long accountId) {
        device(deviceId);
        AvailableCreditAndBalance credit = getAvailableCreditAndBalance(username, accountId);
        Escrow escrow = new Escrow("escrow-" + escrowCounter.incrementAndGet(), deviceId, username,
                accountId == null || accountId == -1L ? null : accountId, credit.getAvailableCredit(), credit.getBalance());
        escrows.put(escrow.id(), escrow);
        return escrow;
    }

    public void cancelEscrowTransaction(String escrowTransactionId) {
        if (escrows.remove(escrowTransactionId) == null) {
            throw new ApplicationException("No open escrow transaction " + escrowTransactionId);
        }
    }

    /** Charges the jobs done (amount: their cost, or below 0 to price them with the cost model) and closes the transaction. */
    public void completeEscrowTransaction(String escrowTransactionId, double amount, @Nullable String comment,
                                          @Nullable Boolean invoiced, List<JobDetails> jobs) {
        Escrow escrow = escrows.remove(escrowTransactionId);
        if (escrow == null) {
            throw new ApplicationException("No open escrow transaction " + escrowTransactionId);
        }
        double cost = amount >= 0 ? amount : jobs.stream().mapToDouble(job -> cost(escrow, job)).sum();
        cost = Math.round(cost * 100) / 100.0;
        String accountName;
        if (escrow.accountId() == null) {
            HostData.UserData user = user(escrow.username());
            user.balance = Math.round((user.balance - cost) * 100) / 100.0;
            accountName = escrow.username();
        } else {
            HostData.AccountData account = Objects.requireNonNull(data.findAccount(escrow.accountId()));
            account.balance = Math.round((account.balance - cost) * 100) / 100.0;
            accountName = account.parentName + (account.subName == null ? "" : "/" + account.subName);
        }
        String description = jobs + " on device " + escrow.deviceId() + (comment == null ? "" : ", comment: " + comment)
                + (Boolean.TRUE.equals(invoiced) ? ", invoiced" : "");
        data.transactions.add(new HostData.Transaction(java.time.Instant.now(), escrow.username(), accountName, -cost,
                description));
        logger.info("Escrow transaction {} completed: {} charged to {}", escrowTransactionId, cost, accountName);
    }

    private double cost(Escrow escrow, JobDetails job) {
        if (job instanceof CopyJobDetails copy) {
            com.brarorex.server.lang.PaperSizeEnum size = com.brarorex.server.lang.PaperSizeEnum.findMatchingSize(copy.getPaperSize());
            return copy.getPages() * calculatePageCost(escrow.deviceId(), escrow.username(), escrow.accountId(),
                    size == null ? com.brarorex.server.lang.PaperSizeEnum.A4 : size, copy.isGrayScale(), copy.isDuplex());
        }
        JobType type = job instanceof FaxJobDetails ? JobType.FAX : JobType.SCAN;
        int pages = job instanceof FaxJobDetails fax ? fax.getPages() : ((ScanJobDetails) job).getPages();
        return pages * getJobCostModel(escrow.deviceId(), escrow.username(), escrow.accountId(), type).getCostPerPage();
    }

    /** Records the device jobs an integrated scan job was made of. */
    public void registerScanJobInJobEventStore(String username, String deviceId, String scanJobId, List<String> deviceJobIds) {
        scanJobDeviceJobs.put(scanJobId, List.copyOf(deviceJobIds));
        logger.info("Scan job {} of {} on device {}: device jobs {}", scanJobId, username, deviceId, deviceJobIds);
    }

    /** The site server the device is attached to; null: none (the host data has no site servers). */
    @Nullable
    public String getDeviceSiteServerUuid(long deviceId) {
        device(deviceId);
        return null;
    }

    /**
     * Sets the printer up through its auto-setup: tells it, on its port 80 (or the local port the
     * setting "printer.port-map" maps it to), the address of the back end's OSA service for the
     * device, to which the printer then says hello. The device hears of the task's progress through
     * the callback.
     */
    public String deployDeviceByAutoSetup(biz.papercut.pcng.service.device.autosetup.sharp.SharpAutoSetupParams params,
                                          Runnable statusCallback) {
        HostData.DeviceData device = data.devices.stream().filter(d -> d.name.equals(params.deviceName())).findFirst()
                .orElseThrow(() -> new ApplicationException("No device named " + params.deviceName()));
        String server = "http://" + getServerNetworkAddress() + ":"
                + getServerConfig("server.port", String.valueOf(Integer.getInteger("backend.port", 8080)))
                + "/device-web/" + ("EXT_TOSHIBA_ECONN_N2".equals(device.type) ? "toshiba-econnect-n2" : "sharp-osa-n2")
                + "/soap?name=" + java.net.URLEncoder.encode(device.name, java.nio.charset.StandardCharsets.UTF_8)
                + ("EXT_SHARP_OSA_N2_SFP".equals(device.type) ? "&sfp" : "");
        String port = "80";
        for (String pair : System.getProperty("printer.port-map", "").split(",")) {
            String[] ports = pair.split("=");
            if (ports.length == 2 && ports[0].trim().equals("80")) {
                port = ports[1].trim();
            }
        }
        String taskId = "auto-setup-" + (autoSetupTasks.size() + 1);
        autoSetupTasks.put(taskId, params);
        logger.info("Auto-setup task {} started for {} at {}:{}", taskId, params.deviceName(), params.deviceHostName(), port);
        try {
            int status = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create("http://" + params.deviceHostName() + ":" + port + "/auto-setup"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString("server="
                            + java.net.URLEncoder.encode(server, java.nio.charset.StandardCharsets.UTF_8) + "&admin="
                            + java.net.URLEncoder.encode(params.adminUsername(), java.nio.charset.StandardCharsets.UTF_8)))
                    .build(), java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status / 100 != 2) {
                throw new ApplicationException("The printer at " + params.deviceHostName() + " refused the auto-setup: HTTP " + status);
            }
        } catch (java.io.IOException e) {
            throw new ApplicationException("The printer at " + params.deviceHostName() + " cannot be set up: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApplicationException("Auto-setup interrupted", e);
        }
        statusCallback.run();
        return taskId;
    }

    // --- fujifilm ---
    /** The document name the host gives a copy job logged from a device. */
    public String getCopyDocumentName() {
        return "Copy";
    }

    /** The document name the host gives a fax job logged from a device. */
    public String getFaxDocumentName(String destination) {
        return destination == null || destination.isBlank() ? "Fax" : "Fax to " + destination;
    }

    /**
     * Logs jobs a user did at a device and charges them to the user's personal account (accountId
     * null) or to a shared account; cost below 0 prices them with the cost model.
     */
    public void logDeviceTransaction(long deviceId, java.util.Date time, String username, @Nullable Long accountId,
                                     List<JobDetails> jobs, String documentName, double cost,
                                     @Nullable String comment, boolean invoiced) {
        device(deviceId);
        double total = cost;
        if (total < 0) {
            total = 0;
            for (JobDetails job : jobs) {
                if (job instanceof CopyJobDetails copy) {
                    com.brarorex.server.lang.PaperSizeEnum size = com.brarorex.server.lang.PaperSizeEnum.findMatchingSize(copy.getPaperSize());
                    total += copy.getPages() * calculatePageCost(deviceId, username, accountId,
                            size == null ? com.brarorex.server.lang.PaperSizeEnum.A4 : size, copy.isGrayScale(), copy.isDuplex());
                } else {
                    JobType type = job instanceof FaxJobDetails ? JobType.FAX : JobType.SCAN;
                    int pages = job instanceof FaxJobDetails fax ? fax.getPages() : ((ScanJobDetails) job).getPages();
                    total += pages * getJobCostModel(deviceId, username, accountId, type).getCostPerPage();
                }
            }
        }
        total = Math.round(total * 100) / 100.0;
        String accountName;
        if (accountId == null) {
            HostData.UserData user = user(username);
            user.balance = Math.round((user.balance - total) * 100) / 100.0;
            accountName = username;
        } else {
            HostData.AccountData account = Objects.requireNonNull(data.findAccount(accountId));
            account.balance = Math.round((account.balance - total) * 100) / 100.0;
            accountName = account.parentName + (account.subName == null ? "" : "/" + account.subName);
        }
        data.transactions.add(new HostData.Transaction(time.toInstant(), username, accountName, -total,
                documentName + " " + jobs + " on device " + deviceId + (comment == null ? "" : ", comment: " + comment)
                        + (invoiced ? ", invoiced" : "")));
        logger.info("Device transaction on device {}: {} of {} charged {} to {}", deviceId, jobs, username, total, accountName);
    }

    /** The document name the host gives a scan job logged from a device. */
    public String getScanDocumentName(@Nullable String destination) {
        return destination == null || destination.isBlank() ? "Scan" : "Scan to " + destination;
    }

    /** The state of an integrated scan job (a ScanStatusEnum name): NEW until files come, IN_PROGRESS, then how it ended. */
    public String getIntegratedScanJobStatus(String scanJobId) {
        HostData.ScanJobRecord job = data.scanJobs.get(scanJobId);
        if (job == null) {
            throw new ApplicationException("No scan job " + scanJobId);
        }
        com.brarorex.server.lang.scan.CompleteReason reason = job.completeReason;
        if (reason == null) {
            return (data.scanJobFiles.containsKey(scanJobId) ? com.brarorex.server.lang.scan.ScanStatusEnum.IN_PROGRESS
                    : com.brarorex.server.lang.scan.ScanStatusEnum.NEW).getName();
        }
        return (switch (reason) {
            case SUCCESS -> com.brarorex.server.lang.scan.ScanStatusEnum.COMPLETED;
            case CANCELLED -> com.brarorex.server.lang.scan.ScanStatusEnum.CANCELLED;
            case ERROR -> com.brarorex.server.lang.scan.ScanStatusEnum.FAILED;
        }).getName();
    }

    // --- konica ---
    /** The mapping keys of the scan settings the host knows (a device's job settings may hold others). */
    private static final Set<String> SCAN_SETTING_KEYS = Set.of(
            com.brarorex.server.lang.scan.DuplexModeEnum.getMappingKey(),
            com.brarorex.server.lang.scan.ColorModeEnum.getMappingKey(),
            com.brarorex.server.lang.scan.FileTypeEnum.getMappingKey(),
            com.brarorex.server.lang.scan.DPIEnum.getMappingKey(),
            com.brarorex.server.lang.scan.OrientationEnum.getMappingKey(),
            com.brarorex.server.lang.PaperSizeEnum.getMappingKey(),
            com.brarorex.server.lang.scan.SingleFileEnum.getMappingKey(),
            com.brarorex.server.lang.scan.ClockwiseRotationEnum.getMappingKey());
    @org.springframework.beans.factory.annotation.Autowired
    private org.springframework.context.ApplicationContext konicaApplicationContext;

    /** The host's service (bean) of the name. */
    public Object getService(String name) {
        return konicaApplicationContext.getBean(name);
    }

    /** The currency and cost formatting the host is set up with. */
    public CurrencySettings getCurrencySettings() {
        return new CurrencySettings(currency().getSymbol(serverLocale()),
                Integer.parseInt(getServerConfig("cost-decimals", "2")));
    }

    /** The host's currency symbol and the fraction digits costs are shown with. */
    public static final class CurrencySettings {
        private final String currencySymbol;
        private final int costSettingDecimals;

        CurrencySettings(String currencySymbol, int costSettingDecimals) {
            this.currencySymbol = currencySymbol;
            this.costSettingDecimals = costSettingDecimals;
        }

        public String getCurrencySymbol() {
            return currencySymbol;
        }

        public int getCostSettingDecimals() {
            return costSettingDecimals;
        }
    }

    public boolean isDeviceExists(long deviceId) {
        return data.findDevice(deviceId) != null;
    }

    /** Server config "ext-device.integration.enabled" (default Y): devices may integrate with the host. */
    public boolean isDeviceIntegrationEnabled() {
        return isYes(getServerConfig("ext-device.integration.enabled", "Y"));
    }

    public long countDevicesByType(java.util.function.Predicate<String> type) {
        return data.devices.stream().filter(d -> type.test(d.type)).count();
    }

    /** The device's own messages: its config values under "message." by their key without the prefix. */
    public Map<String, String> getAllDeviceMessages(long deviceId) {
        Map<String, String> messages = new LinkedHashMap<>();
        device(deviceId).config.forEach((key, value) -> {
            if (key.startsWith("message.")) {
                messages.put(key.substring("message.".length()), value);
            }
        });
        return messages;
    }

    /** A login at the device; a login that is not logged leaves the user logged in at the device as before. */
    public CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNumber, @Nullable String pin,
                                                       boolean logLogin) {
        return logLogin ? authenticateUserWithCard(deviceId, cardNumber, pin)
                : authenticateUserWithCardNoLogging(deviceId, cardNumber, pin);
    }

    /** The name of the user with the card; null when no user has it. */
    @Nullable
    public String getUserWithCardNo(long deviceId, String cardNumber) {
        device(deviceId);
        HostData.UserData user = data.findUserByCard(cardNumber.trim());
        return user == null ? null : user.username;
    }

    /** The name of the user with the ID number; null when no user has it. */
    @Nullable
    public String getUserWithIdentityNo(String idNumber) {
        HostData.UserData user = data.findUserByIdNumber(idNumber.trim());
        return user == null ? null : user.username;
    }

    /** The user's id: the user's position in the host data, from 1; -1 for an unknown user. */
    public long getUserId(String username) {
        HostData.UserData user = data.findUser(username);
        return user == null ? -1 : data.users.indexOf(user) + 1;
    }

    public int getUserCount() {
        return data.users.size();
    }

    /** User names in order, from offset; count below 1 means all. */
    public List<String> getUserNames(int offset, int count) {
        return page(data.users.stream().map(u -> u.username), offset, count);
    }

    public int getSharedAccountCount() {
        return data.sharedAccounts.size();
    }

    /** Shared accounts by full name, from offset; count below 1 means all. */
    public List<SharedAccount> getSharedAccounts(int offset, int count) {
        return page(data.sharedAccounts.stream()
                .sorted(Comparator.comparing(ExtDeviceAPI::fullName, String.CASE_INSENSITIVE_ORDER))
                .map(this::toSharedAccount), offset, count);
    }

    /** The enabled account of the user with exactly this full name; null when there is none. */
    @Nullable
    public SharedAccount getUserSharedAccountsByFullName(long deviceId, String username, String fullName) {
        device(deviceId);
        return accountsOf(username).filter(a -> a.enabled && fullName(a).equals(fullName))
                .findFirst().map(this::toSharedAccount).orElse(null);
    }

    /** What the user may still spend from the personal (accountId null) or shared account. */
    public double getAvailableCredit(long deviceId, String username, @Nullable Long accountId) {
        return getAvailableCreditAndBalance(deviceId, username, accountId).getAvailableCredit();
    }

    /** A new document may be scanned with the action again: any action but a fax one. */
    public boolean isNewDocSupported(long scanActionId) {
        HostData.ScanActionData action = data.findScanAction(scanActionId);
        return action != null && !action.type.startsWith("fax");
    }

    private ExtDeviceReleaseAPI konicaRelease() {
        return new ExtDeviceReleaseAPI(data, this);
    }

    public List<HeldPrintJob> getHeldPrintJobs(long deviceId, String username, int offset, int limit) {
        return konicaRelease().getHeldPrintJobs(deviceId, username, offset, limit);
    }

    @Nullable
    public HeldPrintJob getHeldPrintJob(long deviceId, String username, String jobId) {
        return konicaRelease().getHeldPrintJob(deviceId, username, jobId);
    }

    public com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId,
                                                                                                  String username) {
        return konicaRelease().getHeldPrintJobsSummary(deviceId, username);
    }

    public JobReleaseResponse releaseHeldPrintEvents(long deviceId, String username, List<String> jobIds) {
        return konicaRelease().releaseHeldPrintJobs(deviceId, username, jobIds);
    }

    public void cancelHeldPrintEvent(String jobId) {
        konicaRelease().cancelHeldPrintJob(jobId);
    }

    // --- hp ---
    /** Hardware page counts the devices reported for print jobs (job name, pages, colour pages, duplex). */
    public final List<String> hardwareChecks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** What the jobs cost the user (or the shared account) by the cost model. */
    public double calculateJobCost(long deviceId, String username, @Nullable Long accountId,
                                   List<? extends JobDetails> jobs) {
        double total = 0;
        for (JobDetails job : jobs) {
            if (job instanceof CopyJobDetails copy) {
                com.brarorex.server.lang.PaperSizeEnum size = com.brarorex.server.lang.PaperSizeEnum.findMatchingSize(copy.getPaperSize());
                total += copy.getPages() * calculatePageCost(deviceId, username, accountId,
                        size == null ? com.brarorex.server.lang.PaperSizeEnum.A4 : size, copy.isGrayScale(), copy.isDuplex());
            } else {
                JobType type = job instanceof FaxJobDetails ? JobType.FAX : JobType.SCAN;
                int pages = job instanceof FaxJobDetails fax ? fax.getPages() : ((ScanJobDetails) job).getPages();
                total += pages * getJobCostModel(deviceId, username, accountId, type).getCostPerPage();
            }
        }
        return total;
    }

    /**
     * The state of the device's print queue (device config "system.print-queue"): OK while none is
     * named (released jobs go to their own queues), NOT_FOUND for a queue the host does not know.
     */
    public JobReleasePrinterStatus getPrinterStatus(long deviceId) {
        String queue = getDeviceConfig(deviceId, "system.print-queue");
        if (queue.isBlank()) {
            return JobReleasePrinterStatus.OK;
        }
        String state = data.printers.get(queue);
        return state == null ? JobReleasePrinterStatus.NOT_FOUND
                : "OK".equals(state) ? JobReleasePrinterStatus.OK : JobReleasePrinterStatus.IN_ERROR;
    }

    /** Records the page counts a device reported for a print job, for the host's hardware check. */
    public void processHardwareCheck(String jobName, int totalPages, int colorPages, boolean duplex) {
        hardwareChecks.add(jobName + ": " + totalPages + " pages, " + colorPages + " colour" + (duplex ? ", duplex" : ""));
        logger.info("Hardware page count of {}: {} pages, {} colour, duplex {}", jobName, totalPages, colorPages, duplex);
    }

    /** Integrated scanning is on for a device that has scan actions. */
    public boolean isIntegratedScanningEnabled(long deviceId) {
        return !device(deviceId).scanActions.isEmpty();
    }
}
