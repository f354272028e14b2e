/*
 * Holds the message keys that the device web controllers and pages look up in the message source
 * for error, validation and label texts; the class only carries constants.
 */
package com.brarorex.device.web.controller;

/**
 * Message keys used by the device web pages
 */
public final class Messages {

    /**
     * Login validation keys reported when a required field is left blank or the new PIN entries
     * are empty or differ.
     */
    public static final String LOGIN_BLANK_USERNAME = "device.web.login.blank.username";
    public static final String LOGIN_BLANK_ID = "device.web.login.blank.id";
    public static final String LOGIN_BLANK_CARD_NUMBER = "device.web.login.blank.cardnumber";
    /**
     * Unlike its neighbours, this key has no dotted prefix and must match the message source entry
     * exactly as written.
     */
    public static final String LOGIN_BLANK_PIN = "pin-required";
    public static final String LOGIN_NEW_PIN_EMPTY = "device.web.login.new-pin.empty";
    public static final String LOGIN_CONFIRMED_NEW_PIN_EMPTY = "device.web.login.confirmed-new-pin.empty";
    public static final String LOGIN_CONFIRMED_NEW_PIN_MISMATCH = "device.web.login.confirmed-new-pin.mismatch";
    public static final String LOGIN_ERROR_BUSY = "device.web.login.error.device-busy";
    /**
     * Used as a prefix, with a specific error suffix appended to form the full login error key.
     */
    public static final String LOGIN_ERROR_PREFIX = "device.web.login.error.";
    public static final String ERROR_TITLE = "device.web.error.title";
    public static final String MY_PERSONAL_ACCOUNT = "device.web.account-selection.my-personal-account";
    public static final String JOB_DETAILS_MULTI = "device.web.job-details.multi";
    public static final String ID_NUMBER = "start-prompt-idNumber";
    public static final String SCAN_NO_CREDIT = "device.web.validation.scan.no-credit";
    public static final String SCAN_NO_CREDIT_MORE = "device.web.validation.scan.no-credit.more";
    public static final String SCAN_INVALID_SETTINGS = "device.web.validation.scan-ticket.settings";
    /**
     * Used as a prefix, with a job release status appended to form the key for its message.
     */
    public static final String JOB_RELEASE_STATUS_PREFIX = "device.web.JobReleaseStatus.";
    public static final String NEXT_PAGE_ERROR = "device.web.validation.scan-ticket.next-page-error";
    public static final String SCAN_BUSY = "device.web.validation.scan-ticket.device-busy-error";
    public static final String DEVICE_ID_NOT_EXIST = "device.web.validation.device-id.does-not-exist";
    public static final String ACCESS_DEVICE = "device.web.access-device";
    public static final String INTEGRATED_SCANNING = "device.web.scan";
    public static final String SAVED_PRINT_JOB_COST = "device.web.print-release.saved-cost";
    public static final String PRINT_SETTINGS_UPDATE_FAILED = "device.web.print-settings.update-failed";
    public static final String PRINT_JOB_NOT_FOUND = "device.web.validation.job-details.job-not-available";
    public static final String SITE_SERVER_CONNECTION_ERROR_MESSAGE = "device.web.site-server.offline.message";
    /**
     * The single-job and multiple-jobs keys let the account prompt use wording that matches how
     * many jobs are released.
     */
    public static final String PRINT_RELEASE_SELECT_ACCOUNT_SINGLE_JOB = "device.web.print-release.select-account.single-job";
    public static final String PRINT_RELEASE_SELECT_ACCOUNT_MULTIPLE_JOBS = "device.web.print-release.select-account.multiple-jobs";
    public static final String PRINT_RELEASE_CONFIRMATION = "job-release-print";

    /**
     * The private constructor stops instances being made, since the class only holds constants.
     */
    private Messages() {
    }
}
