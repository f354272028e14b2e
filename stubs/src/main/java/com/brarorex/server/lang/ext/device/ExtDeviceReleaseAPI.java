/*
 * Stands in for the host application server: the host's service for held print jobs. Jobs, their
 * costs (from the cost model of the host data file) and the accounts they are charged to live in
 * HostData; a release removes the job and charges its cost, a cancel removes it.
 */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.Cost;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.PrintSettingsEditable;
import com.brarorex.server.lang.ext.device.release.PrintedTime;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;
import com.brarorex.server.lang.service.PrintJobMissingServiceException;
import com.brarorex.server.lang.service.PrintJobUpdateFailedServiceException;

import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtDeviceReleaseAPI {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceReleaseAPI.class);

    private final HostData data;
    private final ExtDeviceAPI api;

    public ExtDeviceReleaseAPI(HostData data, ExtDeviceAPI api) {
        this.data = data;
        this.api = api;
    }

    // ----- listing -----

    /** The user's jobs, newest first; offset and limit below 1 mean "from the start" and "all". */
    public List<HeldPrintJob> getHeldPrintJobs(long deviceId, String username, int offset, int limit) {
        api.device(deviceId);
        synchronized (data) {
            return jobsOf(username).stream().skip(Math.max(0, offset)).limit(limit > 0 ? limit : Long.MAX_VALUE)
                    .map(this::toHeldPrintJob).toList();
        }
    }

    /** The job when it is one of the user's; null otherwise. */
    @Nullable
    public HeldPrintJob getHeldPrintJob(long deviceId, String username, String jobId) {
        api.device(deviceId);
        synchronized (data) {
            HostData.JobData job = findJob(username, jobId);
            return job == null ? null : toHeldPrintJob(job);
        }
    }

    /** Number of jobs and pages to print (pages times copies). */
    public HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String username) {
        api.device(deviceId);
        synchronized (data) {
            List<HostData.JobData> jobs = jobsOf(username);
            return new HeldPrintJobsSummary(jobs.size(),
                    jobs.stream().mapToInt(j -> j.pages * active(j).getCopies()).sum());
        }
    }

    public boolean isShowHeldPrintJobAccount() {
        return ExtDeviceAPI.isYes(api.getServerConfig("ext-device.release.show-account", "Y"));
    }

    public boolean isShowHeldPrintJobAccountBalance() {
        return ExtDeviceAPI.isYes(api.getServerConfig("ext-device.release.show-account-balance", "Y"));
    }

    private List<HostData.JobData> jobsOf(String username) {
        return data.heldJobs.stream().filter(j -> j.username.equalsIgnoreCase(username))
                .sorted(Comparator.comparing((HostData.JobData j) -> Instant.parse(j.time)).reversed()).toList();
    }

    @Nullable
    private HostData.JobData findJob(String username, String jobId) {
        return data.heldJobs.stream().filter(j -> j.id.equals(jobId) && j.username.equalsIgnoreCase(username))
                .findFirst().orElse(null);
    }

    private HostData.JobData requireJob(String username, String jobId) {
        HostData.JobData job = findJob(username, jobId);
        if (job == null) {
            throw new PrintJobMissingServiceException("The print job " + jobId + " is no longer available.");
        }
        return job;
    }

    private HeldPrintJob toHeldPrintJob(HostData.JobData j) {
        PrintSettings original = original(j);
        PrintSettings modified = j.modified;
        String description = j.pages + (j.pages == 1 ? " page, " : " pages, ") + j.paperSize
                + (j.grayscale ? ", grayscale" : ", color") + (j.duplex ? ", duplex" : "");
        return new HeldPrintJob(j.id, j.documentName, description, j.clientMachine, j.username, j.pages, j.printer,
                PrintedTime.of(Date.from(Instant.parse(j.time)), null), original, new Cost(cost(j, original)),
                editable(j), modified, modified == null ? null : new Cost(cost(j, modified)));
    }

    private static PrintSettings original(HostData.JobData j) {
        AccountInfo account = j.account == null || j.account.isBlank() ? null
                : "personal".equals(j.account) ? AccountInfo.personalAccount()
                : SharedAccountInfo.of(Long.parseLong(j.account));
        return PrintSettings.builder().copies(j.copies).grayscale(j.grayscale).duplex(j.duplex)
                .paperSizeName(j.paperSize).accountInfo(account).build();
    }

    private static PrintSettings active(HostData.JobData j) {
        PrintSettings modified = j.modified;
        return modified != null ? modified : original(j);
    }

    /** Copies and (for colour jobs) grayscale and (for jobs of more than one page) duplex, when the server allows changes; the account when the user chooses accounts. */
    private PrintSettingsEditable editable(HostData.JobData j) {
        if (!j.editable) {
            return PrintSettingsEditable.readOnly();
        }
        boolean changes = ExtDeviceAPI.isYes(api.getServerConfig("ext-device.release.allow-changes", "Y"));
        HostData.UserData user = data.findUser(j.username);
        boolean account = user != null && "SELECT".equals(user.accountSelection);
        return new PrintSettingsEditable(changes && j.pages > 1, changes && !j.grayscale, changes, account);
    }

    /** Pages times copies times the page rate (colour or grayscale, less the duplex discount), times the paper size factor. */
    private double cost(HostData.JobData j, PrintSettings settings) {
        HostData.CostModel model = data.costModel;
        double perPage = (settings.isGrayscale() ? model.grayscalePerPage : model.colorPerPage)
                - (settings.isDuplex() ? model.duplexDiscountPerPage : 0);
        double factor = model.paperSizeFactor.getOrDefault(j.paperSize, 1.0);
        return Math.round(j.pages * settings.getCopies() * Math.max(0, perPage) * factor * 100) / 100.0;
    }

    // ----- changes -----

    /** The cost of the jobs with the updates applied, and what that saves against their current settings. */
    public CostChange calculateHeldPrintJobsCost(long deviceId, String username, List<String> jobIds,
                                                 PrintSettingUpdates updates) {
        api.device(deviceId);
        synchronized (data) {
            double cost = 0;
            double current = 0;
            for (String jobId : jobIds) {
                HostData.JobData job = requireJob(username, jobId);
                PrintSettings settings = active(job);
                current += cost(job, settings);
                cost += cost(job, settings.createWithUpdates(updates));
            }
            return new CostChange(round(cost), round(current - cost));
        }
    }

    public void updateHeldPrintJob(long deviceId, String username, String jobId, PrintSettingUpdates updates) {
        updateHeldPrintJobs(deviceId, username, List.of(jobId), updates);
    }

    public void updateHeldPrintJobs(long deviceId, String username, List<String> jobIds, PrintSettingUpdates updates) {
        api.device(deviceId);
        synchronized (data) {
            for (String jobId : jobIds) {
                update(requireJob(username, jobId), updates);
            }
        }
    }

    private void update(HostData.JobData job, PrintSettingUpdates updates) {
        PrintSettings current = active(job);
        PrintSettings changed = current.createWithUpdates(updates);
        PrintSettingsEditable editable = editable(job);
        if (changed.getCopies() != current.getCopies() && !editable.isCopiesEditable()
                || changed.isGrayscale() != current.isGrayscale() && !editable.isGrayscaleEditable()
                || changed.isDuplex() != current.isDuplex() && !editable.isDuplexEditable()
                || !changed.getAccountInfo().equals(current.getAccountInfo()) && !editable.isAccountEditable()) {
            throw new PrintJobUpdateFailedServiceException("This setting of " + job.documentName + " cannot be changed.");
        }
        changed.getAccountInfo().flatMap(AccountInfo::sharedAccount).ifPresent(shared -> {
            if (api.accountsOf(job.username).noneMatch(a -> a.id == shared.getAccountId() && a.enabled)) {
                throw new PrintJobUpdateFailedServiceException("The account " + shared.getAccountId()
                        + " cannot be charged by " + job.username + ".");
            }
        });
        job.modified = changed.equals(original(job)) ? null : changed;
    }

    public void cancelHeldPrintJob(String jobId) {
        synchronized (data) {
            if (data.heldJobs.removeIf(j -> j.id.equals(jobId))) {
                logger.info("Held print job {} cancelled", jobId);
            }
        }
    }

    // ----- accounts of jobs -----

    /** The name of the account the job is charged to. */
    public String getHeldPrintJobAccountName(long deviceId, String username, String jobId) {
        synchronized (data) {
            HostData.JobData job = requireJob(username, jobId);
            return active(job).getAccountInfo().map(a -> accountName(username, a)).orElseGet(() ->
                    api.message("ExtDeviceReleaseAPI.job-details.account-name.account-selection-required",
                            locale(username)));
        }
    }

    /** The name of the account with the id (the personal account for null, 0 or -1), for the job. */
    public String getHeldPrintJobAccountName(long deviceId, String username, String jobId, @Nullable Long accountId) {
        synchronized (data) {
            requireJob(username, jobId);
            return accountName(username, accountInfo(accountId));
        }
    }

    public AvailableCreditAndBalance getHeldPrintJobAccountBalance(long deviceId, String username, String jobId) {
        synchronized (data) {
            HostData.JobData job = requireJob(username, jobId);
            return balance(username, active(job).getAccountInfo().orElse(AccountInfo.personalAccount()));
        }
    }

    public AvailableCreditAndBalance getHeldPrintJobAccountBalance(long deviceId, String username, String jobId,
                                                                   @Nullable Long accountId) {
        synchronized (data) {
            requireJob(username, jobId);
            return balance(username, accountInfo(accountId));
        }
    }

    private static AccountInfo accountInfo(@Nullable Long accountId) {
        return accountId == null || accountId == 0 || accountId == -1 ? AccountInfo.personalAccount()
                : SharedAccountInfo.of(accountId);
    }

    private AvailableCreditAndBalance balance(String username, AccountInfo account) {
        return api.getAvailableCreditAndBalance(username,
                account.sharedAccount().map(SharedAccountInfo::getAccountId).orElse(null));
    }

    private String accountName(String username, AccountInfo account) {
        return account.sharedAccount()
                .map(shared -> {
                    HostData.AccountData data = this.data.findAccount(shared.getAccountId());
                    return data == null ? String.valueOf(shared.getAccountId()) : ExtDeviceAPI.fullName(data);
                })
                .orElseGet(() -> api.message("ExtDeviceAPI.personal-account", locale(username)));
    }

    private Locale locale(String username) {
        HostData.UserData user = data.findUser(username);
        return user == null ? api.serverLocale() : api.localeOf(user);
    }

    // ----- release -----

    public JobReleaseResponse releaseHeldPrintJob(long deviceId, String username, String jobId) {
        return releaseHeldPrintJobs(deviceId, username, List.of(jobId));
    }

    public JobReleaseResponse releaseAllHeldPrintJobs(long deviceId, String username) {
        synchronized (data) {
            return releaseHeldPrintJobs(deviceId, username, jobsOf(username).stream().map(j -> j.id).toList());
        }
    }

    public JobReleaseResponse updateAndReleaseHeldPrintJobs(long deviceId, String username, List<String> jobIds,
                                                            PrintSettingUpdates updates) {
        synchronized (data) {
            updateHeldPrintJobs(deviceId, username, jobIds, updates);
            return releaseHeldPrintJobs(deviceId, username, jobIds);
        }
    }

    /**
     * Releases each job: it is charged to its account (the personal one when it has none) and
     * removed. A job whose printer is not ready, or whose account lacks the credit, stays held; the
     * answer then carries the first such failure and the number of jobs released.
     */
    public JobReleaseResponse releaseHeldPrintJobs(long deviceId, String username, List<String> jobIds) {
        api.device(deviceId);
        synchronized (data) {
            int released = 0;
            JobReleaseResponse failure = null;
            for (String jobId : jobIds) {
                JobReleaseResponse result = release(deviceId, requireJob(username, jobId));
                if (result == null) {
                    released++;
                } else if (failure == null) {
                    failure = result;
                }
            }
            return failure == null ? new JobReleaseResponse(JobReleaseStatus.SUCCESS, released)
                    : new JobReleaseResponse(failure.status, released, failure.displayMessage, failure.printerIds);
        }
    }

    /** Null when released; the failure otherwise. */
    @Nullable
    private JobReleaseResponse release(long deviceId, HostData.JobData job) {
        Locale locale = locale(job.username);
        String printerState = data.printers.getOrDefault(job.printer, "OK");
        if (!"OK".equalsIgnoreCase(printerState)) {
            return new JobReleaseResponse(JobReleaseStatus.QUEUE_IN_ERROR, 0,
                    api.message("ExtDeviceReleaseAPI.queue-in-error", locale, job.printer, printerState),
                    List.of(job.printer));
        }
        PrintSettings settings = active(job);
        double cost = cost(job, settings);
        AccountInfo account = settings.getAccountInfo().orElse(AccountInfo.personalAccount());
        AvailableCreditAndBalance credit = balance(job.username, account);
        if (credit.isRestricted() && cost > credit.getAvailableCredit() + 1e-9) {
            return new JobReleaseResponse(JobReleaseStatus.INSUFFICIENT_CREDIT, 0,
                    api.message("ExtDeviceReleaseAPI.insufficient-credit", locale, job.documentName), List.of());
        }
        String accountName = accountName(job.username, account);
        SharedAccountInfo shared = account.sharedAccount().orElse(null);
        if (shared == null) {
            HostData.UserData user = api.user(job.username);
            user.balance = round(user.balance - cost);
        } else {
            HostData.AccountData sharedAccount = Objects.requireNonNull(data.findAccount(shared.getAccountId()));
            sharedAccount.balance = round(sharedAccount.balance - cost);
        }
        String description = "Print " + job.documentName + " on " + job.printer + " (device " + deviceId + ")"
                + (shared == null ? "" : shared.getComment().map(c -> ", comment: " + c).orElse("")
                + shared.getInvoiced().map(i -> i ? ", invoiced" : "").orElse(""));
        data.transactions.add(new HostData.Transaction(Instant.now(), job.username, accountName, -cost, description));
        data.heldJobs.remove(job);
        data.releasedJobs.add(new HostData.ReleasedJob(job.id, job.username, deviceId, job.printer, cost, accountName));
        logger.info("Held print job {} of {} released on device {}, {} charged to {}", job.id, job.username, deviceId,
                cost, accountName);
        return null;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    // --- members added for vendor modules ---
}
