/*
 * Builds the maps the print controller returns for costs, summaries, account details and the
 * held-job list. For the job list, one Compatibility is derived from the client's API version and
 * the account-visibility flag is read once; both are then threaded through every job, its current
 * and original settings and their account sections. Hidden accounts omit the account key, clients
 * below 1.5.0 get the -99 placeholder for jobs without an account, and clients below 1.3.0 also
 * get shared account names looked up by id. The account, sharedAccount, comment, invoiced and
 * creditAndBalance entries are left out rather than written as null.
 */
package com.brarorex.device.api.controller.print;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.PrintSettingsEditable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DevicePrintJobsResponseCreator {
    private final ExtDeviceAPI extDeviceApi;
    private final ExtDeviceReleaseAPI extDeviceReleaseApi;

    @Autowired
    DevicePrintJobsResponseCreator(ExtDeviceAPI extDeviceApi, ExtDeviceReleaseAPI extDeviceReleaseApi) {
        this.extDeviceApi = extDeviceApi;
        this.extDeviceReleaseApi = extDeviceReleaseApi;
    }

    Map<String, Object> createCostResponse(CostChange costChange) {
        Map<String, Object> responseBody = new HashMap<>();
        responseBody.put("cost", costChange.getCost());
        responseBody.put("savings", costChange.getSavings());
        return responseBody;
    }

    Map<String, Object> createHeldPrintJobsResponse(List<HeldPrintJob> heldPrintJobs, Version version) {
        Compatibility compatibility = new Compatibility(version);
        // Read once per request so every job in the list is rendered with the same visibility
        // setting.
        boolean isAccountVisible = extDeviceReleaseApi.isShowHeldPrintJobAccount();

        final Map<String, Object> responseBody = new HashMap<>();
        // Jobs keep the order of the given list; each becomes its own map through responseForJob.
        responseBody.put("jobs", heldPrintJobs.stream()
                .map(job -> responseForJob(job, isAccountVisible, compatibility))
                .collect(Collectors.toList()));
        return responseBody;
    }

    Map<String, Object> createSummaryResponse(HeldPrintJobsSummary summary) {
        Map<String, Object> responseBody = new HashMap<>();
        responseBody.put("jobs", summary.getJobCount());
        responseBody.put("pages", summary.getTotalPages());
        return responseBody;
    }

    private Map<String, Object> responseForJob(HeldPrintJob printJob, boolean isAccountVisible, Compatibility compatibility) {
        final Map<String, Object> printJobResponse = new HashMap<>();
        printJobResponse.put("jobId", printJob.getJobEventId());
        printJobResponse.put("documentName", printJob.getDocumentName());
        printJobResponse.put("description", printJob.getDescription());
        printJobResponse.put("clientMachine", printJob.getClientMachine());
        printJobResponse.put("numPages", printJob.getTotalPages());
        printJobResponse.put("printedByUser", printJob.getPrintedByUser());
        printJobResponse.put("printerName", printJob.getPrinterName());
        printJobResponse.put("time", printJob.getTime().getTime());
        printJobResponse.put("cost", printJob.getJobCost());

        // Grayscale, duplex, paper size and copies come from the job itself, while the account
        // comes from activePrintSettings() and may be absent, in which case the settings map has
        // no account entry.
        printJobResponse.put("settings", createSettingsResponse(
            printJob.isGrayscale(),
            printJob.isDuplex(),
            printJob.getPaperSizeName(),
            printJob.getCopies(),
            getAccount(printJob.activePrintSettings(), isAccountVisible, compatibility),
            compatibility));

        // Only modified jobs carry originalCost and originalSettings, the latter built from
        // getOriginalSettings() under the same account rules; unmodified jobs omit both keys.
        if (printJob.isSettingsModified()) {
            printJobResponse.put("originalCost", printJob.getOriginalCost().getJobCost());
            PrintSettings originalSettings = printJob.getOriginalSettings();
            printJobResponse.put("originalSettings", createSettingsResponse(
                    originalSettings.isGrayscale(),
                    originalSettings.isDuplex(),
                    originalSettings.getPaperSizeName(),
                    originalSettings.getCopies(),
                    getAccount(printJob.getOriginalSettings(), isAccountVisible, compatibility),
                    compatibility));
        }

        printJobResponse.put("settingsEditable", createSettingsEditableResponse(printJob));
        return printJobResponse;
    }

    // PC API before 1.5 gets a placeholder account for jobs without one, unless accounts are hidden
    @Nullable
    // package-private
    AccountInfo getAccount(PrintSettings printSettings, boolean isAccountVisible, Compatibility compatibility) {
        // Take a job with no account. A 1.4.0 client gets shared account id -99, while a 1.5.0
        // client gets no account key. Any client with accounts hidden gets no account key
        // either way.
        if (!isAccountVisible) {
            return null;
        }
        Optional<AccountInfo> accountInfo = printSettings.getAccountInfo();
        // orElseGet builds the placeholder only when the job has no account, so a job with its own
        // account returns that account for every version.
        return accountInfo.orElseGet(() ->
            compatibility.doesNotSupportJobsWithoutAccount // PC API 1.5+ doesn't need 'no account' hack
                ? NoAccountWorkaround.create()
                : null
        );
    }

    private Map<String, Object> createSettingsResponse(
            boolean grayscale, boolean duplex, String paperSize, int copies, @Nullable AccountInfo accountDetails, Compatibility compatibility) {

        Map<String, Object> settingsResponse = new HashMap<>();
        settingsResponse.put("grayscale", grayscale);
        settingsResponse.put("duplex", duplex);
        settingsResponse.put("paperSize", paperSize);
        settingsResponse.put("copies", copies);
        // A null account, from hidden accounts or from a 1.5.0 or later client's job without one,
        // drops the account key entirely rather than sending null.
        if (accountDetails != null) {
            settingsResponse.put("account", createAccountResponse(accountDetails, compatibility));
        }
        return settingsResponse;
    }

    /**
     * Reports per setting whether the client may change it; this map has no paper size flag.
     */
    private Map<String, Object> createSettingsEditableResponse(HeldPrintJob printJob) {
        Map<String, Object> response = new HashMap<>();
        PrintSettingsEditable editable = printJob.getSettingsEditable();
        response.put("grayscale", editable.isGrayscaleEditable());
        response.put("duplex", editable.isDuplexEditable());
        response.put("copies", editable.isCopiesEditable());
        response.put("account", editable.isAccountEditable());
        return response;
    }

    private Map<String, Object> createAccountResponse(AccountInfo accountInfo, Compatibility compatibility) {
        Map<String, Object> accountInfoResponse = new HashMap<>();
        accountInfoResponse.put("isPersonal", accountInfo.isPersonal());
        // When the account has no shared part, the map holds only isPersonal.
        accountInfo.sharedAccount().ifPresent(sharedAccount -> {
            Map<String, Object> sharedAccountResponse = new HashMap<>();
            long accountId = sharedAccount.getAccountId();
            sharedAccountResponse.put("accountId", accountId);

            // PC API 1 to 1.2 need the account name
            if (compatibility.includeAccountNameInResponse && !NoAccountWorkaround.isWorkaround(accountId)) {
                SharedAccount sharedAccountDetails = extDeviceApi.getSharedAccountById(accountId);
                if (sharedAccountDetails != null) {
                    sharedAccountResponse.put("parentName", sharedAccountDetails.getParentAccountName());
                    sharedAccountResponse.put("subName", sharedAccountDetails.getSubAccountName());
                }
            }

            // Comment and invoiced are copied only when present, so absent values produce no key.
            sharedAccount.getComment().ifPresent(comment -> sharedAccountResponse.put("comment", comment));
            sharedAccount.getInvoiced().ifPresent(invoiced -> sharedAccountResponse.put("invoiced", invoiced));
            accountInfoResponse.put("sharedAccount", sharedAccountResponse);
        });
        return accountInfoResponse;
    }

    /**
     * Serves both account-details endpoints; available credit is sent as "credit", and the whole
     * balance block appears only when a value was passed in.
     */
    Map<String, Object> createAccountDetailsResponse(String accountName, @Nullable AvailableCreditAndBalance creditAndBalance) {
        Map<String, Object> response = new HashMap<>();
        response.put("name", accountName);
        if (creditAndBalance != null) {
            Map<String, Object> creditAndBalanceResponse = new HashMap<>();
            creditAndBalanceResponse.put("balance", creditAndBalance.getBalance());
            creditAndBalanceResponse.put("credit", creditAndBalance.getAvailableCredit());
            creditAndBalanceResponse.put("isRestricted", creditAndBalance.isRestricted());
            response.put("creditAndBalance", creditAndBalanceResponse);
        }
        return response;
    }

    // package-private
    static class Compatibility {
        private final boolean includeAccountNameInResponse; // PC API 1.0 to 1.2 require the account name
        private final boolean doesNotSupportJobsWithoutAccount; // PC API 1.0 to 1.4 require the nested 'account' info
        /**
         * Both flags are fixed from the client's version. Example: 1.2.0 gives true and true,
         * 1.4.0 gives false and true, and 1.5.0 gives false and false.
         */
        Compatibility(Version version) {
            includeAccountNameInResponse = version.lessThan(Version.valueOf("1.3.0"));
            doesNotSupportJobsWithoutAccount = version.lessThan(Version.valueOf("1.5.0"));
        }
    }
}
