/*
 * Connects a device's panel callbacks to the external device API. It logs users in by card, ID
 * number, username and password, or auto-login, picks the account to charge, and keeps the active
 * sessions for one device id. Each session works out copy page limits from credit and page cost.
 * When the device reports its counters, the session removes itself and charges the usage through
 * an escrow transaction. A session can also open a pull-print session, which gives held jobs small
 * numeric ids and lists, releases or deletes them through the API. Three locks are used: this
 * device object's lock guards the session map and current panel user, each session's lock guards
 * its pull-print session, and each pull-print session's lock guards its job list.
 */
package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.ServiceException;

import static java.util.Arrays.asList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isEmpty;

import biz.papercut.pcng.util.ListUtils;
import biz.papercut.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.konica.KMCardDecoder;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.openapi2.KMServiceManager.DeviceService;
import com.brarorex.device.web.konica.openapi2.KMServiceManager.PullPrintSession;
import com.brarorex.device.web.konica.openapi2.KMServiceManager.StatusCallback;
import com.brarorex.device.web.konica.openapi2.KMServiceManager.UserSession;
import com.brarorex.device.web.konica.openapi2.KMServiceManager.UserSession.CounterTicket;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse.CardIDAuthStatus;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.GeneralAuthStatus;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.JobReleaseStatus;
import com.brarorex.server.lang.ext.device.ScanJobDetails;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.UserPasswordAuthResponse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles device-service calls for a single device id. Settings are read from device config on
 * each call, so a config change applies from the next login or counter report. The synchronized
 * methods, and the inner classes' synchronized (KMDeviceImpl.this) block, guard the session fields
 * with this object's monitor.
 */
public class KMDeviceImpl implements DeviceService, OpenAPIConstants, CustomizationConstants {
    private static final Logger logger = LoggerFactory.getLogger(KMDeviceImpl.class);
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = CustomizationConstants.MESSAGES_CLASS;
    /**
     * FastDateFormat is thread-safe, so one static instance formats both the panel status text and
     * held-job times. The null argument selects the default time zone.
     */
    private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM, null, Locale.ENGLISH);

    private static final String CONFIG_PREFIX = "ext-device.";
    /**
     * Every device setting key below starts with this prefix. Values are fetched through
     * getDeviceConfig when needed and are never cached in fields.
     */
    private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";
    private static final String CONFIG_LIMIT_PAPER_SIZE_REGULAR = KM_CONFIG_PREFIX + "paper-size.regular";
    private static final String CONFIG_LIMIT_PAPER_SIZE_LARGE = KM_CONFIG_PREFIX + "paper-size.large";
    private static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = KM_CONFIG_PREFIX + "limit-reference.paper-size";
    private static final String CONFIG_LIMIT_REFERENCE_DUPLEX = KM_CONFIG_PREFIX + "limit-reference.duplex";
    private static final String CONFIG_SHOW_ACCOUNT_LIST = KM_CONFIG_PREFIX + "login.show-account-list";
    private static final String CONFIG_SHOW_ACCOUNT = KM_CONFIG_PREFIX + "login.show-account";
    private static final String CONFIG_DUPLEX_DETECTION = KM_CONFIG_PREFIX + "duplex.detection";
    private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
    private static final String CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN = KM_CONFIG_PREFIX + "restricted.max-pages-per-login";
    private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
    private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";

    /**
     * Upper bound on computed page limits, used when the max-pages-per-login setting is blank,
     * "default" or not a number.
     */
    private static final int MAX_PAGES_DEFAULT = 999999;

    private final KMDeviceManagerImpl _deviceManager;
    private final long _deviceID;
    private final String _debugName;
    private final StatusCallback _statusCallback;

    /**
     * Sessions keyed by their serial id. authenticate adds an entry only after it succeeds, and
     * notifyCounter removes it when the device reports usage.
     */
    @GuardedBy("this")
    private final Map<Long, UserSessionImpl> _activeUserSessions = new HashMap<>();
    /**
     * Session from the latest successful authenticate. It is cleared at the start of the next
     * authenticate call, or when that session reports its counters.
     */
    @GuardedBy("this")
    private UserSessionImpl _currentPanelUserSession;
    /**
     * Starts at 1 and only ever increments, so each session this object creates gets an id not
     * used before.
     */
    @GuardedBy("this")
    private int userSessionIdSerial = 1;

    KMDeviceImpl(KMDeviceManagerImpl deviceManager, long deviceID, String debugName, StatusCallback statusCallback) {
        _deviceManager = deviceManager;
        _deviceID = deviceID;
        _debugName = debugName;
        _statusCallback = statusCallback;
    }

    /**
     * Sends the device status text, "last active" plus the current time, with the panel user's
     * real name appended if one is present. The boolean argument is true only while a panel user
     * session exists.
     */
    synchronized void updateStatus() {
        final Date now = new Date();
        _statusCallback.updateExternalStatus(Messages.getString(MESSAGES_CLASS, "last-active") + " " + MEDIUM_DATE_TIME_FORMAT.format(now) + (_currentPanelUserSession == null ? "" : (", " + Messages.getString(MESSAGES_CLASS, "panel-user") + ": " + _currentPanelUserSession.getRealUsername())), _currentPanelUserSession != null);
    }

    @Override
    public synchronized void confirmConnect() {
        logger.debug("{}confirmConnect", debugInfoPrefix());
    }

    @Override
    public synchronized int getAccountCount() {
        logger.debug("{}getAccountCount", debugInfoPrefix());
        return _deviceManager.getExtDeviceAPI().getSharedAccountCount() + 1;
    }

    @Override
    public synchronized List<String> getAccountNames(int offset, int count) {
        logger.debug("{}getAccounts: start={},length={}", debugInfoPrefix(), offset, count);
        final Locale locale = getDeviceConfigLocale();
        final List<String> accountNames = new LinkedList<>();
        if (offset == 0) {
            accountNames.add(Messages.getString(MESSAGES_CLASS, locale, "my-personal-account"));
            // One fewer shared account is requested because the personal label already fills the
            // first slot of this page.
            List<SharedAccount> accounts = _deviceManager.getExtDeviceAPI().getSharedAccounts(offset, count - 1);
            for (SharedAccount account : accounts) {
                accountNames.add(account.getAccountFullName());
            }
        } else {
            // Virtual index offset maps to shared account offset-1, because the personal label
            // takes index 0.
            List<SharedAccount> accounts = _deviceManager.getExtDeviceAPI().getSharedAccounts(offset - 1, count);
            for (SharedAccount account : accounts) {
                accountNames.add(account.getAccountFullName());
            }
        }
        return accountNames;
    }

    @Override
    public int getUserCount() {
        logger.debug("{}getUserCount", debugInfoPrefix());
        return _deviceManager.getExtDeviceAPI().getUserCount();
    }

    @Override
    public List<String> getUserNames(int offset, int count) {
        logger.debug("{}getAccounts: start={},length={}", debugInfoPrefix(), offset, count);
        return _deviceManager.getExtDeviceAPI().getUserNames(offset, count);
    }

    @Override
    public synchronized UserSession authenticate(final String enteredUsername, final String password, final String idNumber, final String pin, final String accountName, final String cardNumber) throws ServiceException {
        logger.debug("{}authenticate: username={},password=<not logged>,idNumber={},pin={},accountName={},cardNumber={}", debugInfoPrefix(), enteredUsername, idNumber, pin, accountName, cardNumber);
        final Locale locale = getDeviceConfigLocale();
        // The panel session is dropped before any check, so even a failed login leaves no current
        // panel user. The earlier session stays in the active map until it reports counters.
        if (_currentPanelUserSession != null) {
            logger.debug("{}authentication invalidates current panel user session", debugInfoPrefix());
            _currentPanelUserSession = null;
        }
        if (!_deviceManager.getExtDeviceAPI().isDeviceIntegrationEnabled()) {
            throw new ServiceException("-- device integration disabled", Messages.getString(MESSAGES_CLASS, locale, "device-integration-disabled"));
        }
        if (!_deviceManager.getExtDeviceAPI().isDeviceEnabled(_deviceID)) {
            throw new ServiceException("-- device disabled", Messages.getString(MESSAGES_CLASS, locale, "device-disabled"));
        }
        String realUsername;
        long userId;
        // A non-null card number wins over any username or ID number passed in the same call. It
        // is rejected outright if card login is off for this device.
        if (cardNumber != null) {
            if (!_deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
                throw new ServiceException("card auth: not enabled", Messages.getString(MESSAGES_CLASS, locale, "card-auth-disabled"));
            }
            final CardIDAuthResponse authResponse = _deviceManager.getExtDeviceAPI().authenticateUserWithCard(_deviceID, cardNumber, pin);
            // A card response carries either a general status or a card-specific PIN status. These
            // are handled in separate switches, and any other status type is rejected.
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                switch ((GeneralAuthStatus) authResponse.getStatus()) {
                    case SUCCESS:
                        realUsername = authResponse.getUserName();
                        userId = _deviceManager.getExtDeviceAPI().getUserId(realUsername);
                        break;
                    case FAILED:
                        // The failure text depends on whether a PIN is required with the card, so
                        // the panel hints at a wrong PIN only when one was asked for.
                        throw new ServiceException("card auth: failed", _deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).isPinRequiredForCard() ? Messages.getString(MESSAGES_CLASS, locale, "card-auth-failed") : Messages.getString(MESSAGES_CLASS, locale, "card-failed"));
                    case USER_DISABLED:
                        throw new ServiceException("card auth: user disabled, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                    case ACCESS_DENIED:
                        throw new ServiceException("card auth: access denied, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                    case NOT_LICENSED:
                        throw new ServiceException("card auth: not licensed", Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
                    default:
                        throw new MatchException(null, null);
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthStatus) {
                switch ((CardIDAuthStatus) authResponse.getStatus()) {
                    case PIN_REQUIRED:
                        throw new ServiceException("card auth: pin required: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "pin-required"));
                    case NEW_PIN_REQUIRED:
                        throw new ServiceException("card auth: new pin required: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                    default:
                        throw new ServiceException("card auth: failed: " + authResponse.getStatus());
                }
            } else {
                throw new ServiceException("card auth: invalid status");
            }
        } else if (_deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).isEnableAutoLogin()) {
            final String autoLoginUsername = _deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).getAutoLoginUserName();
            userId = _deviceManager.getExtDeviceAPI().getUserId(autoLoginUsername);
            if (userId < 0) {
                throw new ServiceException("auto-login: user does not exist: " + autoLoginUsername);
            }
            realUsername = autoLoginUsername;
        } else if (!isEmpty(enteredUsername)) {
            // An empty password is rejected here, before any call to the API.
            if (isEmpty(password)) {
                throw new ServiceException("user/pw auth: no password entered", Messages.getString(MESSAGES_CLASS, locale, "password-required"));
            }
            final UserPasswordAuthResponse authResponse = _deviceManager.getExtDeviceAPI().authenticateUserWithPassword(_deviceID, enteredUsername, password);
            switch (authResponse.getStatus()) {
                case SUCCESS:
                    realUsername = authResponse.getUserName();
                    userId = _deviceManager.getExtDeviceAPI().getUserId(realUsername);
                    break;
                case FAILED:
                    throw new ServiceException("user/pw auth: failed (error: " + authResponse.getError() + ")", Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed"));
                case USER_DISABLED:
                    throw new ServiceException("user/pw auth: user disabled: real username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException("user/pw auth: access denied: real username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                case NOT_LICENSED:
                    throw new ServiceException("user/pw auth: not licensed", Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
                default:
                    throw new MatchException(null, null);
            }
        } else if (!isEmpty(idNumber)) {
            // ID-number login works like card login, including the PIN states, but reads the
            // PIN-required flag for IDs to pick its failure text.
            final CardIDAuthResponse authResponse = _deviceManager.getExtDeviceAPI().authenticateUserWithID(_deviceID, idNumber, pin);
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                switch ((GeneralAuthStatus) authResponse.getStatus()) {
                    case SUCCESS:
                        realUsername = authResponse.getUserName();
                        userId = _deviceManager.getExtDeviceAPI().getUserId(realUsername);
                        break;
                    case FAILED:
                        throw new ServiceException("id auth: failed", _deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).isPinRequiredForId() ? Messages.getString(MESSAGES_CLASS, locale, "id-pin-auth-failed") : Messages.getString(MESSAGES_CLASS, locale, "id-auth-failed"));
                    case USER_DISABLED:
                        throw new ServiceException("id auth: user disabled: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                    case ACCESS_DENIED:
                        throw new ServiceException("id auth: access denied, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                    case NOT_LICENSED:
                        throw new ServiceException("id auth: not licensed", Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
                    default:
                        throw new MatchException(null, null);
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthStatus) {
                switch ((CardIDAuthStatus) authResponse.getStatus()) {
                    case PIN_REQUIRED:
                        throw new ServiceException("id auth: pin required: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "pin-required"));
                    case NEW_PIN_REQUIRED:
                        throw new ServiceException("id auth: new pin required: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                    default:
                        throw new ServiceException("id auth: failed: " + authResponse.getStatus());
                }
            } else {
                throw new ServiceException("id auth: invalid status");
            }
        } else {
            // No credential at all. If card login is allowed, the panel tells the user to swipe a
            // card; otherwise it shows the generic empty-login message.
            if (_deviceManager.getExtDeviceAPI().getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
                throw new ServiceException("authentication failed/no data", Messages.getString(MESSAGES_CLASS, locale, "swipe-card-reminder"));
            }
            throw new ServiceException("authentication failed/no data", Messages.getString(MESSAGES_CLASS, locale, "empty-login"));
        }
        logger.debug("{}--> user={}/{}", debugInfoPrefix(), userId, realUsername);
        // Account selection follows. A null chargeAccount stands for the user's personal account
        // throughout the rest of the method.
        AccountSelectionOptions accountSelectionOptions = _deviceManager.getExtDeviceAPI().getUserAccountSelectionOptions(realUsername, _deviceID);
        Preconditions.checkNotNull(accountSelectionOptions);
        final SharedAccount chargeAccount;
        // No account entered. An auto-charged shared account wins. If personal-only is allowed,
        // personal is used. If shared-only is allowed, login fails. When both are allowed,
        // personal is used unless the show-account setting is "Y", in which case login fails and
        // asks the user to choose.
        if (isEmpty(accountName)) {
            if (accountSelectionOptions.getAutoChargedSharedAccount() != null) {
                chargeAccount = accountSelectionOptions.getAutoChargedSharedAccount();
            } else if (accountSelectionOptions.isPersonalAccountAllowed() && (accountSelectionOptions.isSharedAccountFromListAllowed() || accountSelectionOptions.isSharedAccountWithCodeAllowed())) {
                if (_deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_SHOW_ACCOUNT).equalsIgnoreCase("Y")) {
                    if (_deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_SHOW_ACCOUNT_LIST).equalsIgnoreCase("Y")) {
                        throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale, "invalid-account-selection"));
                    } else {
                        // The "0" argument matches the text accepted further down as choosing the
                        // personal account, so the panel message can tell the user what to enter.
                        throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale, "invalid-account-selection-0", "0"));
                    }
                } else {
                    chargeAccount = null;
                }
            } else if (accountSelectionOptions.isPersonalAccountAllowed() && !accountSelectionOptions.isSharedAccountFromListAllowed() && !accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
                chargeAccount = null;
            } else if (!accountSelectionOptions.isPersonalAccountAllowed() && (accountSelectionOptions.isSharedAccountFromListAllowed() || accountSelectionOptions.isSharedAccountWithCodeAllowed())) {
                if (_deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_SHOW_ACCOUNT).equalsIgnoreCase("Y")) {
                    throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale, "no-shared-account"));
                } else {
                    throw new ServiceException("account login missing", Messages.getString(MESSAGES_CLASS, locale, "shared-accounts-disabled"));
                }
            } else {
                throw new ServiceException("invalid account choice configuration");
            }
        } else {
            // An auto-charged shared account overrides whatever account name the user entered.
            if (accountSelectionOptions.getAutoChargedSharedAccount() != null) {
                logger.debug("auto-charge overrides account selection");
                chargeAccount = accountSelectionOptions.getAutoChargedSharedAccount();
            } else if (Messages.getString(MESSAGES_CLASS, locale, "my-personal-account").equals(accountName) || "0".equals(accountName)) {
                if (accountSelectionOptions.isPersonalAccountAllowed()) {
                    chargeAccount = null;
                } else {
                    throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale, "no-personal-account"));
                }
            } else {
                // The entered text is first tried as a full account code. A match is refused when
                // the user may not pick accounts by code, even if picking from the list is
                // allowed.
                SharedAccount matchingAccount = _deviceManager.getExtDeviceAPI().getSharedAccountByFullCode(_deviceID, realUsername, accountName);
                if (matchingAccount != null) {
                    if (!accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
                        throw new ServiceException("account code entered/not enabled for user", Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", matchingAccount.getAccountFullName()));
                    }
                }
                if (matchingAccount == null) {
                    // Text with a backslash is split at the first one into parent and subaccount,
                    // and both must match exactly. For example, "Dept\Team" gives parent "Dept"
                    // and sub "Team", while "A\B\C" gives parent "A" and sub "B\C".
                    if (accountName.contains("\\")) {
                        final String parentName = accountName.substring(0, accountName.indexOf('\\'));
                        final String subName = accountName.substring(accountName.indexOf('\\') + 1);
                        final List<SharedAccount> userAccounts = _deviceManager.getExtDeviceAPI().getUserSharedAccounts(_deviceID, realUsername, false, -1, -1);
                        for (SharedAccount userAccount : userAccounts) {
                            if (userAccount.getParentAccountName().equals(parentName) && userAccount.getSubAccountName().equals(subName)) {
                                matchingAccount = userAccount;
                                break;
                            }
                        }
                    } else {
                        // find the first account whose parent name equals the entered string
                        final List<SharedAccount> userAccounts = _deviceManager.getExtDeviceAPI().searchUserSharedAccountsByName(_deviceID, realUsername, true, accountName, true, -1, -1);
                        // Only an exact parent-name match counts, and subaccount names play no
                        // part. When several subaccounts share that parent, the first one returned
                        // is charged.
                        for (SharedAccount userAccount : userAccounts) {
                            if (userAccount.getParentAccountName().equals(accountName)) {
                                matchingAccount = userAccount;
                                break;
                            }
                        }
                    }
                    // An account found by name counts as a choice from the list, so it is refused
                    // when list selection is not allowed for this user.
                    if (matchingAccount != null) {
                        if (!accountSelectionOptions.isSharedAccountFromListAllowed()) {
                            throw new ServiceException("account name entered/not enabled for user", Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", matchingAccount.getAccountFullName()));
                        }
                    }
                }
                // No match by code, by parent\sub, or by parent name. The panel message repeats
                // the text as the user entered it.
                if (matchingAccount == null) {
                    throw new ServiceException("invalid account: " + accountName, Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", accountName));
                }
                chargeAccount = matchingAccount;
            }
        }
        logger.debug("{}--> charge account: {}", debugInfoPrefix(), chargeAccount == null ? "personal account" : (chargeAccount.getAccountId() + "/" + chargeAccount.getAccountFullName()));
        // A disabled account is refused however it was chosen, including an auto-charged one.
        if ((chargeAccount != null) && !chargeAccount.isEnabled()) {
            throw new ServiceException("charge account disabled: " + chargeAccount.getAccountFullName(), Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", chargeAccount.getAccountFullName()));
        }
        // Finds the first free external name among active sessions. For example, with "alice" and
        // "alice (2)" active, the loop tries "alice", then "alice (2)", and settles on "alice
        // (3)".
        int userNameSuffixSerial = 0;
        boolean ok = false;
        while (!ok) {
            userNameSuffixSerial++;
            final String externalUsername = realUsername + (userNameSuffixSerial == 1 ? "" : (" (" + userNameSuffixSerial + ")"));
            ok = true;
            for (UserSessionImpl userSession: _activeUserSessions.values()) {
                if (userSession.getExternalUsername().equals(externalUsername)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                logger.debug("{}--> external username={}", debugInfoPrefix(), externalUsername);
                // The id serial advances as soon as the session object is built, so a
                // multiple-login refusal below still uses up that id.
                final UserSessionImpl newUserSession = new UserSessionImpl(userSessionIdSerial++, realUsername, externalUsername, chargeAccount);
                // Limits are computed the same way getCounterTicket would compute them. A value of
                // 0 or more means the session is page-limited, and -1 means unlimited.
                final CounterTicket counterTicket = newUserSession.internalGetCounterTicket(1, 1, 1);
                if (counterTicket.getColorLimit() >= 0 || counterTicket.getMonochromeLimit() >= 0) {
                    // The multiple-login rule applies only to limited sessions and only when the
                    // setting is "N", compared case-insensitively. Any other value allows parallel
                    // logins.
                    if (_deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN).equalsIgnoreCase("N")) {
                        for (UserSessionImpl userSession : _activeUserSessions.values()) {
                            // An existing personal session (blank account name) conflicts only
                            // with a new personal login of the same real username. An existing
                            // shared-account session conflicts only if the new login charges that
                            // same account, so personal and shared sessions of one user never
                            // conflict.
                            if (isBlank(userSession.getAccountName()) ? (chargeAccount == null && userSession.getRealUsername().equals(realUsername)) : (chargeAccount != null && userSession.getAccountName().equals(chargeAccount.getAccountFullName()))) {
                                // A conflicting session blocks the new login only if it is itself
                                // limited. An unlimited earlier session never blocks.
                                final CounterTicket otherCounterTicket = userSession.internalGetCounterTicket(1, 1, 1);
                                if (otherCounterTicket.getColorLimit() >= 0 || otherCounterTicket.getMonochromeLimit() >= 0) {
                                    throw new ServiceException("multiple login disabled", Messages.getString(MESSAGES_CLASS, locale, "multiple-login-denied"));
                                }
                            }
                        }
                    }
                }
                // Only now is the session stored and made the panel user, so every earlier throw
                // leaves the map as it was.
                _activeUserSessions.put(newUserSession.getId(), newUserSession);
                logger.debug("{}-- {} user sessions active", debugInfoPrefix(), _activeUserSessions.size());
                _currentPanelUserSession = newUserSession;
                logger.debug("{}-- current panel user: {}", debugInfoPrefix(), _currentPanelUserSession.getRealUsername());
                return newUserSession;
            }
        }
        throw new IllegalStateException();
    }

    @Override
    public synchronized String decodeCard(String manufacturer, String product, int cardType, byte[] data) throws ServiceException {
        if (logger.isDebugEnabled()) {
            logger.debug("Card authentication details:  Manufacturer: {} Product: {} Card Type: {} Data Raw (Hex): {}", manufacturer, product, cardType, new String(Hex.encodeHex(data)));
        }
        final String cardNumber;
        // The first named reader needs an exact product name, card type 1 and at least 16 bytes.
        // Only the first four bytes are used, read least-significant byte first.
        if (manufacturer.equals("SAXA,Inc.")) {
            if (!product.equals("HR330CS")) {
                throw new ServiceException("card authentication: invalid product: " + product);
            }
            if (cardType != 1) {
                throw new ServiceException("card authentication: invalid card type: " + cardType);
            }
            if (data == null || data.length < 16) {
                throw new ServiceException("card authentication: invalid card bytes: " + Arrays.toString(data));
            }
            // Each byte is masked with 0xff to undo sign extension before shifting. For example,
            // bytes 01 02 03 04 give 0x04030201, which is 67305985.
            final long cardNo = ((0xffL & data[3]) << 24) | ((0xff & data[2]) << 16) | ((0xff & data[1]) << 8) | (0xff & data[0]);
            // The mask keeps the low 32 bits, so the number is printed as an unsigned decimal from
            // 0 to 4294967295.
            cardNumber = Long.toString(cardNo & 0xffffffffL);
        } else if (manufacturer.equals("OMNIKEY")) {
            if (!product.startsWith("CardMan")) {
                throw new ServiceException("card authentication: invalid product: " + product);
            }
            if (cardType != 8) {
                throw new ServiceException("card authentication: invalid card type: " + cardType);
            }
            if (data == null || data.length < 16) {
                throw new ServiceException("card authentication: invalid card bytes: " + Arrays.toString(data));
            }
            String cardDecoderTypeKey = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_CARD_DECODER_HID);
            KMCardDecoder cardDecoder = new KMCardDecoder(cardDecoderTypeKey);
            cardNumber = cardDecoder.decode(data);
        } else {
            // generic fallback: strip trailing 0xff padding, then use the bytes
            // as text if they are printable ASCII, otherwise as hex
            int padPos;
            // Walks back from the end past trailing 0xff bytes. For example, bytes 31 32 33 FF FF
            // leave padPos at 3, and all-0xff data leaves it at 0.
            for (padPos = data.length; padPos > 0; padPos--) {
                if (data[padPos-1] != (byte)0xff) {
                    break;
                }
            }
            boolean asciiOnly = true;
            for (int i=0; i<padPos; i++) {
                // Java bytes are signed, so values from 0x80 to 0xff are negative and fail the
                // lower bound. In effect, only bytes 0x20 to 0x7f pass.
                if ((data[i] < 0x20) || (data[i] > 0x7f)) {
                    asciiOnly = false;
                    break;
                }
            }
            // Text output is cut at padPos, so 31 32 33 FF FF gives "123". Hex output encodes
            // every byte, padding included, so 01 FF gives "01ff".
            cardNumber = asciiOnly ? new String(data).substring(0, padPos) : new String(Hex.encodeHex(data));
            if (logger.isDebugEnabled()) {
                String message = "Card authentication: Generic card reader:  Manufacturer: '" + manufacturer + "'" + " Product: '" + product + "'" + " Card Type: '" + cardType + "'"
                        + " Card number: '" + cardNumber + "'";
                logger.debug(message);
            }
        }
        return cardNumber;
    }

    /**
     * One login at the device. It holds the real username, the unique external name shown by the
     * device, and an optional shared account, where null means personal. It hands out at most one
     * real counter ticket and keeps at most one current pull-print session, guarded by this
     * object's monitor.
     */
    class UserSessionImpl implements KMServiceManager.UserSession {
        private final long _id;
        private final String _realUsername;
        private final String _externalUsername;
        private final SharedAccount _sharedAccount;

        /**
         * Set by the first getCounterTicket. Every later request in this session gets zero limits.
         */
        private boolean _gotCounterTicket;
        private PullPrintSessionImpl _currentPullPrintSession;

        private UserSessionImpl(long id, String realUsername, String externalUsername, @Nullable SharedAccount account) {
            _id = id;
            _realUsername = realUsername;
            _externalUsername = externalUsername;
            _sharedAccount = account;
        }

        @Override
        public String getRealUsername() {
            return _realUsername;
        }

        @Override
        public String getExternalUsername() {
            return _externalUsername;
        }

        @Override
        public long getId() {
            return _id;
        }

        @Override
        public List<String> getLoginMessage() {
            final Locale locale = getDeviceConfigLocale();
            final AvailableCreditAndBalance creditAndBalance = _deviceManager.getExtDeviceAPI().getAvailableCreditAndBalance(_deviceID, _realUsername, _sharedAccount == null ? null : _sharedAccount.getAccountId());
            final double credit = creditAndBalance.getAvailableCredit();
            final boolean limitCopies = _deviceManager.getExtDeviceAPI().getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.COPIER);
            final List<String> lines = new LinkedList<>();
            if (limitCopies) {
                if (credit >= 0.0) {
                    lines.add(Messages.getString(MESSAGES_CLASS, locale, "your-credit") + ": " + _deviceManager.getExtDeviceAPI().formatBalance(creditAndBalance.getBalance(), locale));
                }
            }
            if (_deviceManager.getExtDeviceAPI().isPrintReleaseEnabled(_deviceID)) {
                final int pendingJobCount = _deviceManager.getExtDeviceAPI().getHeldPrintJobsSummary(_deviceID, _realUsername).getJobCount();
                lines.add(Messages.getString(MESSAGES_CLASS, locale, "jobs-pending-release", String.valueOf(pendingJobCount)));
                // The release hint is added only when there is something to release; the pending
                // count line is shown even when it is zero.
                if (pendingJobCount > 0) {
                    lines.add(Messages.getString(MESSAGES_CLASS, locale, "release-instructions", Messages.getString(MESSAGES_CLASS, locale, "release-button-label")));
                }
            }
            lines.add("");
            lines.add(Messages.getString(MESSAGES_CLASS, locale, "general-operating-instructions"));
            return lines;
        }

        @Override
        public String getAccountName() {
            // The empty string marks a personal session, which is what the isBlank test in the
            // multiple-login check relies on.
            return _sharedAccount != null ? _sharedAccount.getAccountFullName() : "";
        }

        @Override
        public void notifyCounter(int copyTotal, int copyTotalLarge, int numberOfPrints, int copyBlackRegular, int copyBlackLarge, int copySingleColorRegular, int copySingleColorLarge, int copy2ColorRegular, int copy2ColorLarge, int copyFullColorRegular, int copyFullColorLarge, int printBlackRegular, int printBlackLarge, int print2ColorRegular, int print2ColorLarge, int printFullColorRegular, int printFullColorLarge, int scannedBlackRegular, int scannedBlackLarge, int scannedColorRegular, int scannedColorLarge, int scansRegular, int scansLarge, int faxSent) {
            logger.debug("{}notifyCounter: copyTotal={},copyTotalLarge={},numberOfPrints={},copyBlackRegular={},copyBlackLarge={},copySingleColorRegular={},copySingleColorLarge={},copy2ColorRegular={},copy2ColorLarge={},copyFullColorRegular={},copyFullColorLarge={},printBlackRegular={},printBlackLarge={},print2ColorRegular={},print2ColorLarge={},printFullColorRegular={},printFullColorLarge={},scannedBlackRegular={},scannedBlackLarge={},scannedColorRegular={},scannedColorLarge={},scansRegular={},scansLarge={},faxSent={}",
                debugInfoWithUserPrefix(), copyTotal, copyTotalLarge, numberOfPrints, copyBlackRegular, copyBlackLarge, copySingleColorRegular, copySingleColorLarge, copy2ColorRegular, copy2ColorLarge, copyFullColorRegular, copyFullColorLarge, printBlackRegular, printBlackLarge, print2ColorRegular, print2ColorLarge, printFullColorRegular, printFullColorLarge,
                    scannedBlackRegular, scannedBlackLarge, scannedColorRegular, scannedColorLarge, scansRegular, scansLarge, faxSent);
            // Only the map and panel-user updates hold the device lock. The escrow calls below run
            // after the lock is released.
            synchronized (KMDeviceImpl.this) {
                _activeUserSessions.remove(_id);
                logger.debug("{}-- {} user sessions active", debugInfoWithUserPrefix(), _activeUserSessions.size());
                if (_currentPanelUserSession == this) {
                    _currentPanelUserSession = null;
                }
                logger.debug("{}-- current panel user{}", debugInfoWithUserPrefix(), _currentPanelUserSession == null ? "none" : _currentPanelUserSession.getRealUsername());
            }
            final EscrowTransactionDetails transaction = _deviceManager.getExtDeviceAPI().beginEscrowTransaction(_deviceID, _realUsername, _sharedAccount != null ? _sharedAccount.getAccountId() : null);
            // Duplex is inferred by comparing sheets against sides. For example, copyTotal 10,
            // copyTotalLarge 0 and numberOfPrints 5 gives sidesPrinted 10 and marks the job duplex
            // when detection is "Y".
            final int sidesPrinted = (copyTotal - copyTotalLarge);
            final boolean detectDuplex = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_DUPLEX_DETECTION).equalsIgnoreCase("Y");
            final boolean isDuplex = detectDuplex && (numberOfPrints < sidesPrinted);
            logger.debug("{}notifyCounter: detectDuplex={},isDuplex={}", debugInfoWithUserPrefix(), detectDuplex, isDuplex);
            // The paper-size names charged for the regular and large entries come from device
            // config, not from the device report.
            final String paperSizeRegular = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_LIMIT_PAPER_SIZE_REGULAR);
            final String paperSizeLarge = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_LIMIT_PAPER_SIZE_LARGE);
            _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_LIMIT_PAPER_SIZE_LARGE);
            // Regular counters seem to include each large page twice, so twice the large count is
            // subtracted and the result floored at 0. For example, copyBlackRegular 10 with
            // copyBlackLarge 3 gives 4 regular and 3 large pages. Scans also drop fax pages and
            // then add large scans back: scansRegular 12, scansLarge 2 and faxSent 3 give 12-4-3+2
            // = 7.
            _deviceManager.getExtDeviceAPI().completeEscrowTransaction(transaction.getEscrowTransactionId(), -1.0, "", true, asList(
                new JobDetails[] {
                    new CopyJobDetails(paperSizeRegular, true, isDuplex, Math.max(0, copyBlackRegular + printBlackRegular + scannedBlackRegular - 2 * (copyBlackLarge + printBlackLarge + scannedBlackLarge))),
                    new CopyJobDetails(paperSizeRegular, false, isDuplex, Math.max(0, copySingleColorRegular + copy2ColorRegular + copyFullColorRegular + print2ColorRegular + printFullColorRegular + scannedColorRegular - 2 * (copySingleColorLarge + copy2ColorLarge + copyFullColorLarge + print2ColorLarge + printFullColorLarge + scannedColorLarge))),
                    new CopyJobDetails(paperSizeLarge, true, isDuplex, copyBlackLarge + printBlackLarge + scannedBlackLarge),
                    new CopyJobDetails(paperSizeLarge, false, isDuplex, copySingleColorLarge + copy2ColorLarge + copyFullColorLarge + print2ColorLarge + printFullColorLarge + scannedColorLarge),
                    new ScanJobDetails("[scanning]", Math.max(0, scansRegular - 2*scansLarge - faxSent) + scansLarge),
                    new FaxJobDetails("[fax]", faxSent)
                }));
        }

        @Override
        public void getFunctionLimitation() {
            logger.debug("{}getFunctionLimitation", debugInfoWithUserPrefix());
        }

        @Override
        public CounterTicket getCounterTicket(int monochromeLimit, int colorLimit, int totalLimit) {
            logger.debug("{}getCounterTicket: monochromeLimit={},colorLimit={},totalLimit={}", debugInfoWithUserPrefix(), monochromeLimit, colorLimit, totalLimit);
            final CounterTicket counterTicket;
            if (_gotCounterTicket) {
                logger.debug("--> already got counter ticket");
                counterTicket = new CounterTicket() {
                    @Override
                    public int getColorLimit() {
                        return 0;
                    }
                    @Override
                    public int getMonochromeLimit() {
                        return 0;
                    }
                };
            } else {
                counterTicket = internalGetCounterTicket(monochromeLimit, colorLimit, totalLimit);
                _gotCounterTicket = true;
            }
            logger.debug("--> monochromeLimit={},colorLimit={}", counterTicket.getMonochromeLimit(), counterTicket.getColorLimit());
            return counterTicket;
        }

        /**
         * Limits are the number of pages the credit buys at the configured reference paper size
         * and duplex setting, capped at the max-pages setting. A value of -1 means no limit, and 0
         * means none allowed.
         */
        private CounterTicket internalGetCounterTicket(int monochromeLimit, int colorLimit, int totalLimit) {
            final boolean limitCopies = _deviceManager.getExtDeviceAPI().getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.COPIER);
            // If the device has no copier function enabled, copying is not limited at all.
            if (!limitCopies) {
                logger.debug("{}not limiting copies", debugInfoWithUserPrefix());
                return new CounterTicket() {
                    @Override
                    public int getColorLimit() {
                        return -1;
                    }
                    @Override
                    public int getMonochromeLimit() {
                        return -1;
                    }
                };
            }
            final String limitReferencePaperSize = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_LIMIT_REFERENCE_PAPER_SIZE);
            final boolean limitReferenceDuplex = getDeviceConfigBoolean(CONFIG_LIMIT_REFERENCE_DUPLEX);
            final int maxPagesPerLogin = getDeviceConfigInt(CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN, MAX_PAGES_DEFAULT);
            logger.debug("{}limit reference size: {} duplex: {}", debugInfoWithUserPrefix(), limitReferencePaperSize, limitReferenceDuplex);
            // The configured size text is matched to a known paper size, which sets the per-page
            // cost used below.
            PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitReferencePaperSize);
            final Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
            final double grayscaleCostPerPage = _deviceManager.getExtDeviceAPI().calculatePageCost(_deviceID, _realUsername, sharedAccountId, limitReferencePaperSizeEnum, true, limitReferenceDuplex);
            final double colorCostPerPage = _deviceManager.getExtDeviceAPI().calculatePageCost(_deviceID, _realUsername, sharedAccountId, limitReferencePaperSizeEnum, false, limitReferenceDuplex);
            final double credit = _deviceManager.getExtDeviceAPI().getAvailableCredit(_deviceID, _realUsername, _sharedAccount != null ? _sharedAccount.getAccountId() : null);
            logger.debug("{}credit: {}", debugInfoWithUserPrefix(), credit);
            int tempGrayscalePages, tempColorPages;
            // Negative credit is treated as unrestricted, just as getLoginMessage hides the credit
            // line in that case.
            if (credit < 0) {
                tempGrayscalePages = -1;
                tempColorPages = -1;
            } else {
                // The small addition keeps floating-point error from losing a page. For example,
                // 0.3 / 0.1 evaluates to 2.9999999999999996, which truncates to 2; with 0.001
                // added it gives 3.
                final double ROUND_UP_HACK = 0.001;
                // A cost of 0 or less means unlimited. Otherwise the limit is whole pages
                // affordable, capped: credit 5.00 at 0.10 a page gives 50, well under the 999999
                // default.
                tempGrayscalePages = grayscaleCostPerPage > 0 ? Math.min((int) ((credit + ROUND_UP_HACK) / grayscaleCostPerPage), maxPagesPerLogin) : -1;
                tempColorPages = colorCostPerPage > 0 ? Math.min((int) ((credit + ROUND_UP_HACK) / colorCostPerPage), maxPagesPerLogin) : -1;
            }
            // Denied color copying forces the color limit to 0, even when it would otherwise be
            // unlimited.
            if (!_deviceManager.getExtDeviceAPI().allowColorCopying(_deviceID, _realUsername)) {
                tempColorPages = 0;
            }
            // Copied into final locals so the anonymous ticket can capture them.
            final int maxGrayscalePages = tempGrayscalePages;
            final int maxColorPages = tempColorPages;
            return new CounterTicket() {
                @Override
                public int getColorLimit() {
                    return maxColorPages;
                }
                @Override
                public int getMonochromeLimit() {
                    return maxGrayscalePages;
                }
            };
        }

        @Override
        public void returnCounterTicket(int monochromeLimit, int colorLimit, int totalLimit, boolean isTotal) {
            logger.debug("{}returnCounterTicket: monochromeLimit={},colorLimit={},totalLimit={},isTotal={}", debugInfoWithUserPrefix(), monochromeLimit, colorLimit, totalLimit, isTotal);
        }

        private String debugInfoWithUserPrefix() {
            return debugInfoPrefix() + "(user/" + _realUsername + "/" + _id + "): ";
        }

        @Override
        public synchronized PullPrintSession startPullPrintSession() {
            _currentPullPrintSession = null;
            _currentPullPrintSession = new PullPrintSessionImpl();
            return _currentPullPrintSession;
        }

        /**
         * Resolves the ID the device sends back. Anything but the current session's ID throws.
         */
        synchronized PullPrintSessionImpl getPullPrintSession(String sessionID) throws ServiceException {
            if (!_currentPullPrintSession.getSessionID().equals(sessionID)) {
                throw new ServiceException("no current pull print session with ID=" + sessionID);
            }
            return _currentPullPrintSession;
        }

        /**
         * Gives held jobs small integer ids for the device and maps them back to job event ids.
         * updateJobList replaces the list and map as a whole, and every public lookup goes through
         * getInternalId, so only ids from the latest list are accepted.
         */
        class PullPrintSessionImpl implements PullPrintSession {
            private final String _sessionID;
            /**
             * Starts empty, so before the first updateJobList the job count is 0 and every id is
             * rejected.
             */
            private List<Integer> _externalIdList = Collections.emptyList();
            private Map<Integer, String> _mapExternalToInternalId = Collections.emptyMap();
            /**
             * Never reset within the session. For example, a first list of 3 jobs gets ids 0 to 2,
             * and a refresh with 2 jobs gets 3 and 4, so old ids cannot point at different jobs.
             */
            private int externalJobIdSerial = 0;

            private PullPrintSessionImpl() {
                // The session ID is 16 random decimal digits from SecureRandom.
                final SecureRandom random = new SecureRandom();
                final StringBuilder sessionID = new StringBuilder();
                while (sessionID.length() < 16) {
                    sessionID.append(random.nextInt(10));
                }
                _sessionID = sessionID.toString();
            }

            @Override
            public String getSessionID() {
                return _sessionID;
            }

            @Override
            public void disconnect() {
                // Takes the owning session's lock, the same one startPullPrintSession and
                // getPullPrintSession use, so clearing the field does not interleave with them.
                synchronized (UserSessionImpl.this) {
                    _currentPullPrintSession = null;
                }
            }

            @Override
            public void setPrintLimitation(short bwPrint, short colorPrint) {
                logger.debug("{}setPrintLimitation: bwPrint={},colorPrint={}", debugInfoWithUserAndPullPrefix(), bwPrint, colorPrint);
            }

            @Override
            public void getApplicationConfiguration() {
                logger.debug("{}getApplicationConfiguration", debugInfoWithUserAndPullPrefix());
            }

            @Override
            public synchronized void updateJobList() {
                logger.debug("{}updateJobList", debugInfoWithUserAndPullPrefix());
                final List<Integer> tempExternalIdList = new LinkedList<>();
                final Map<Integer, String> tempMapExternalToInternalId = new HashMap<>();
                final List<HeldPrintJob> heldJobs = _deviceManager.getExtDeviceAPI().getHeldPrintJobs(_deviceID, _realUsername, -1, -1);
                for (HeldPrintJob job : heldJobs) {
                    final int externalJobId = externalJobIdSerial++;
                    tempExternalIdList.add(externalJobId);
                    tempMapExternalToInternalId.put(externalJobId, job.getJobEventId());
                }
                _externalIdList = Collections.unmodifiableList(tempExternalIdList);
                _mapExternalToInternalId = Collections.unmodifiableMap(tempMapExternalToInternalId);
            }

            @Override
            public synchronized int getJobCount() {
                logger.debug("{}getJobCount ->{}", debugInfoWithUserAndPullPrefix(), _externalIdList.size());
                return _externalIdList.size();
            }

            @Override
            public synchronized List<Integer> getJobIDs(int offset, int count) {
                logger.debug("{}getJobIDs: offset={}, count={}", debugInfoWithUserAndPullPrefix(), offset, count);
                return ListUtils.applyOffsetAndLimit(_externalIdList, offset, count);
            }

            @Override
            public String getJobDisplaySummary(int id) throws ServiceException {
                final Locale locale = getDeviceConfigLocale();
                final HeldPrintJob job = _deviceManager.getExtDeviceAPI().getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));
                final boolean isReleaseAny = "Y".equalsIgnoreCase(_deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, "system.is-release-any"));
                return job == null ? ("[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired") + "]") :
                        ((isReleaseAny ? (job.getPrintedByUser() + " ") : "") + job.getFormattedJobCost() + " " + job.getDocumentName().substring(0, Math.min(35, job.getDocumentName().length())));
            }

            @Override
            public List<String> getJobDisplayDetails(int id) throws ServiceException {
                logger.debug("{}getJobDisplayDetails: id={}/{}", debugInfoWithUserAndPullPrefix(), id, getInternalId(id));
                final Locale locale = getDeviceConfigLocale();
                final HeldPrintJob job = _deviceManager.getExtDeviceAPI().getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));
                final List<String> jobDisplayDetails;
                if (job == null) {
                    jobDisplayDetails = Collections.singletonList("[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired") + "]");
                } else {
                    final String time = MEDIUM_DATE_TIME_FORMAT.format(job.getTime());
                    final String docName = job.getDocumentName().substring(0, Math.min(100, job.getDocumentName().length()));
                    final String grayscaleValue = Messages.getString(MESSAGES_CLASS, locale, job.isGrayscale() ? "grayscale-yes" : "grayscale-no");
                    jobDisplayDetails = Arrays.asList(
                            Messages.getString(MESSAGES_CLASS, locale, "time") + ": " + time,
                            Messages.getString(MESSAGES_CLASS, locale, "user") + ": " + job.getPrintedByUser(),
                            Messages.getString(MESSAGES_CLASS, locale, "document") + ": " + docName,
                            Messages.getString(MESSAGES_CLASS, locale, "pages") + ": " + job.getTotalPages(),
                            Messages.getString(MESSAGES_CLASS, locale, "cost") + ": " + job.getFormattedJobCost(),
                            Messages.getString(MESSAGES_CLASS, locale, "grayscale") + ": " + grayscaleValue,
                            Messages.getString(MESSAGES_CLASS, locale, "paper-size") + ": " + job.getPaperSizeName()
                    );
                }
                return jobDisplayDetails;
            }

            @Override
            public List<String> printJobs(List<Integer> jobIDs) throws ServiceException {
                final Locale locale = getDeviceConfigLocale();
                {
                    final StringBuilder debugMessage = new StringBuilder("printJobs: ");
                    for (Integer jobID : jobIDs) {
                        debugMessage.append(jobID).append("/").append(getInternalId(jobID)).append(" ");
                    }
                    logger.debug("{}{}", debugInfoWithUserAndPullPrefix(), debugMessage);
                }

                final List<String> screenMessage = new LinkedList<>();
                screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "job-status") + ":");
                screenMessage.add("");
                List<String> eventIdsToRelease = new ArrayList<>();
                for (Integer jobID : jobIDs) {
                    eventIdsToRelease.add(getInternalId(jobID));
                }
                final JobReleaseResponse response = _deviceManager.getExtDeviceAPI().releaseHeldPrintEvents(_deviceID, _realUsername, eventIdsToRelease);
                final JobReleaseStatus status = response.status;
                // The three known outcomes map to localized messages; any other status is shown by
                // its enum name in fixed English text.
                switch(status) {
                    case SUCCESS:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "queueing2"));
                        break;
                    case NO_CREDIT:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "release-insufficient-balance2"));
                        break;
                    case NO_POTENTIAL_REDIRECT_QUEUES:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "no-redirect-queues"));
                        break;
                    default:
                        screenMessage.add("Unable to release print jobs. Error: " + status.name());
                        break;
                }
                return screenMessage;
            }

            @Override
            public synchronized List<String> printAllJobs() throws ServiceException {
                logger.debug("{}printAllJobs", debugInfoWithUserAndPullPrefix());
                return printJobs(_externalIdList);
            }

            @Override
            public void deleteJobs(List<Integer> jobIDs) throws ServiceException {
                {
                    final StringBuilder debugMessage = new StringBuilder("deleteJobs: ");
                    for (Integer jobID : jobIDs) {
                        debugMessage.append(jobID).append("/").append(getInternalId(jobID)).append(" ");
                    }
                    logger.debug("{}{}", debugInfoWithUserAndPullPrefix(), debugMessage);
                }
                for (Integer jobID : jobIDs) {
                    _deviceManager.getExtDeviceAPI().cancelHeldPrintEvent(getInternalId(jobID));
                }
                updateJobList();
            }

            @Override
            public synchronized void deleteAllJobs() throws ServiceException {
                logger.debug("{}deleteAllJobs", debugInfoWithUserAndPullPrefix());
                // deleteJobs loops over this snapshot while updateJobList swaps in a new list
                // object rather than changing this one, so the loop is not disturbed.
                deleteJobs(_externalIdList);
            }

            /**
             * Maps a device-side id back to the held job event id. Ids never listed, or from an
             * earlier list, throw.
             */
            private synchronized String getInternalId(int id) throws ServiceException {
                final String internalID = _mapExternalToInternalId.get(id);
                if (internalID == null) {
                    throw new ServiceException("job id not listed: " + id);
                }
                return internalID;
            }

            private String debugInfoWithUserAndPullPrefix() {
                return debugInfoWithUserPrefix() + "(pullprint/" + _sessionID + "): ";
            }

            @Override
            public String getJobDetailsTitle() {
                return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-details-title");
            }

            @Override
            public String getJobListTitle() {
                final AvailableCreditAndBalance balance = getUserBalance();
                if (balance.isRestricted()) {
                    return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-list-title-extended", _sharedAccount == null ? _externalUsername : _sharedAccount.getAccountFullName(), _deviceManager.getExtDeviceAPI().formatBalance(balance.getBalance(), getDeviceConfigLocale()));
                } else {
                    return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-list-title");
                }
            }

            AvailableCreditAndBalance getUserBalance() {
                return _deviceManager.getExtDeviceAPI().getAvailableCreditAndBalance(_deviceID, _realUsername, _sharedAccount == null ? null : _sharedAccount.getAccountId());
            }
        }
    }

    /**
     * Gives the session from the latest successful login. It throws after another authenticate
     * call starts or after that session reports counters.
     */
    synchronized UserSessionImpl getCurrentPanelUserSession() throws ServiceException {
        if (_currentPanelUserSession == null) {
            throw new ServiceException("no current user session");
        }
        return _currentPanelUserSession;
    }

    /**
     * Sessions leave the map in notifyCounter, so an id used after its counters were reported
     * throws.
     */
    synchronized UserSessionImpl getUserSession(long sessionId) throws ServiceException {
        final UserSessionImpl userSession = _activeUserSessions.get(sessionId);
        if (userSession == null) {
            throw new ServiceException("no such user session: " + sessionId);
        }
        return userSession;
    }

    /**
     * Null gives false. Otherwise any value starting with y or Y counts as true, so both "yes" and
     * "Y" give true, and "N" or "" give false.
     */
    private boolean getDeviceConfigBoolean(String key) {
        final String v = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, key);
        return (v != null) && v.toUpperCase().startsWith("Y");
    }

    /**
     * Blank text, "default" in any case, or unparsable text give the default. For example, "500"
     * gives 500 and "abc" gives the default.
     */
    private int getDeviceConfigInt(String key, int defaultValue) {
        final String textValue = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, key);
        try {
            return (!isBlank(textValue) && !(textValue.equalsIgnoreCase("default"))) ? Integer.parseInt(textValue) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * "default" gives the JVM default locale. "en_US" splits into language "en" and country "US",
     * and "de" becomes language only. Text starting with an underscore fails the position test and
     * is used whole as a language.
     */
    private Locale getDeviceConfigLocale() {
        final String localeText = _deviceManager.getExtDeviceAPI().getDeviceConfig(_deviceID, CONFIG_LOCALE);
        final Locale locale;
        if (localeText.equalsIgnoreCase("default")) {
            locale = Locale.getDefault();
        } else if (localeText.indexOf('_') > 0) {
            locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        } else {
            locale = new Locale(localeText);
        }
        return locale;
    }

    /**
     * Log prefix built from the debug name and device id, such as "(name/42):".
     */
    private String debugInfoPrefix() {
        return "(" + _debugName + "/" + _deviceID + "):";
    }
}
