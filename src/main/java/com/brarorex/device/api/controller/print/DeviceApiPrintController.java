/*
 * Exposes the device-facing HTTP endpoints for one user's held print jobs on a device: listing,
 * counting and summarising them, pricing and applying setting changes, releasing them, and looking
 * up the charged account's name and balance. Each handler reads its path and body and hands the
 * work to the release API. DevicePrintJobsResponseCreator or PrintReleaseStatusDataCreator then
 * turns the result into a map, which is returned with status 200. Request settings on the cost,
 * release and update endpoints all pass through DevicePrintJobsUpdater.toUpdates, so those three
 * read a given settings body the same way. A shared account id of -99 is treated as the no-account
 * placeholder rather than looked up.
 */
package com.brarorex.device.api.controller.print;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.api.controller.DeviceApiVersionOneOnlyRestController;
import com.brarorex.device.api.model.print.DevicePrintJobsUpdate;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.PrintReleaseStatusDataCreator;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@DeviceApiVersionOneOnlyRestController
public class DeviceApiPrintController {
    private final DevicePrintJobsResponseCreator responseCreator;
    private final ExtDeviceReleaseAPI releaseApi;
    private final DevicePrintJobsUpdater jobsUpdater;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    DeviceApiPrintController(
            DevicePrintJobsResponseCreator responseCreator,
            ExtDeviceReleaseAPI releaseApi,
            DevicePrintJobsUpdater jobUpdater,
            ExtDeviceAPI extDeviceAPI) {
        this.responseCreator = responseCreator;
        this.releaseApi = releaseApi;
        this.jobsUpdater = jobUpdater;
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Prices the listed jobs as if the requested settings were applied and answers with the cost
     * and savings map; this handler stores nothing, unlike the update and release endpoints.
     */
    @PostMapping(value = "/{username}/held-print-jobs/cost", consumes = "application/json")
    public ResponseEntity<Object> calculatePrintJobsCost(
            @PathVariable long deviceId, @PathVariable String username, @Valid @RequestBody DevicePrintJobsUpdate update) {

        CostChange costChange =
                releaseApi.calculateHeldPrintJobsCost(deviceId, username, update.getJobIds(), DevicePrintJobsUpdater.toUpdates(update.getSettings()));
        return new ResponseEntity<>(responseCreator.createCostResponse(costChange), HttpStatus.OK);
    }

    /**
     * The API version from the path decides how each job's account is rendered: below 1.3.0
     * shared-account names are added, and below 1.5.0 a job without an account gets the -99
     * placeholder.
     */
    @GetMapping("/{username}/held-print-jobs")
    @Transactional
    public ResponseEntity<Object> getHeldPrintJobs(
            @PathVariable Version version,
            @PathVariable long deviceId,
            @PathVariable String username,
            @RequestParam(required = false, defaultValue = "0") int offset,
            @RequestParam(required = false, defaultValue = "0") int limit) {

        final List<HeldPrintJob> heldPrintJobs = releaseApi.getHeldPrintJobs(deviceId, username, offset, limit);
        final Map<String, Object> responseBody = responseCreator.createHeldPrintJobsResponse(heldPrintJobs, version);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @Deprecated(since = "1.5")
    @GetMapping("/{username}/held-print-jobs/count")
    public ResponseEntity<Object> getHeldPrintJobsCount(@PathVariable long deviceId, @PathVariable String username) {
        // The count is read from the same summary the summary endpoint uses, so the two agree;
        // only the job count is kept, wrapped as a single "count" entry.
        int count = releaseApi.getHeldPrintJobsSummary(deviceId, username).getJobCount();
        final Map<String, Object> responseBody = Collections.singletonMap("count", count);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @GetMapping("/{username}/held-print-jobs/summary")
    public ResponseEntity<Object> getHeldPrintJobsSummary(@PathVariable long deviceId, @PathVariable String username) {
        // Answers with the summary's job count under "jobs" and its total page count under
        // "pages".
        return new ResponseEntity<>(responseCreator.createSummaryResponse(releaseApi.getHeldPrintJobsSummary(deviceId, username)), HttpStatus.OK);
    }

    @PostMapping(value = "/{username}/held-print-jobs/release", consumes = "application/json")
    public ResponseEntity<Object> releasePrintJobs(
            @PathVariable long deviceId, @PathVariable String username, @Valid @RequestBody DevicePrintJobsUpdate update) {

        // Settings are converted first so the release call can apply them and release in one step;
        // a missing settings object yields an empty set of updates.
        PrintSettingUpdates printSettingUpdates = DevicePrintJobsUpdater.toUpdates(update.getSettings());
        JobReleaseResponse releaseResponse = releaseApi.updateAndReleaseHeldPrintJobs(deviceId, username, update.getJobIds(), printSettingUpdates);
        Map<String, Object> responseBody = PrintReleaseStatusDataCreator.create(releaseResponse);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @PostMapping(value = "/{username}/held-print-jobs/update", consumes = "application/json")
    public ResponseEntity<Object> updatePrintJobs(
            @PathVariable long deviceId, @PathVariable String username, @Valid @RequestBody DevicePrintJobsUpdate update) {

        // The updater converts and applies the settings in one call; success is an empty body with
        // status 200.
        jobsUpdater.update(deviceId, username, update.getJobIds(), update.getSettings());
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * includeBalance is a required parameter here; when false the balance lookup is skipped and
     * the response carries only the account name, with no creditAndBalance entry.
     */
    @GetMapping("/{username}/held-print-jobs/{jobId}/account/details")
    public ResponseEntity<Object> getAccountDetails(
            @PathVariable long deviceId, @PathVariable String username, @PathVariable String jobId,
            @RequestParam boolean includeBalance) {

        String accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId);
        AvailableCreditAndBalance creditAndBalance = includeBalance
                ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId)
                : null;
        Map<String, Object> responseBody = responseCreator.createAccountDetailsResponse(accountName, creditAndBalance);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Same response shape as the endpoint above, but for an account the client names with
     * accountId instead of the job's current one. A missing accountId is not the placeholder, so
     * it reaches the release API as null.
     */
    @GetMapping("/{username}/held-print-jobs/{jobId}/new-account/details")
    public ResponseEntity<Object> getAccountDetails(
            @PathVariable long deviceId, @PathVariable String username, @PathVariable String jobId,
            @Nullable @RequestParam Long accountId,
            @RequestParam boolean includeBalance) {

        String accountName;
        AvailableCreditAndBalance creditAndBalance;
        // An accountId of -99 is the placeholder sent for a job without an account; no real
        // account exists, so a localized name and an all-zero balance are built here instead of
        // asking the release API.
        if (NoAccountWorkaround.isWorkaround(accountId)) {
            accountName = getNoAccountName(deviceId);
            creditAndBalance = includeBalance
                    ? new AvailableCreditAndBalance(0.0, 0.0, 0.0)
                    : null;
        } else {
            accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId, accountId);
            creditAndBalance = includeBalance
                    ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId, accountId)
                    : null;
        }

        Map<String, Object> responseBody = responseCreator.createAccountDetailsResponse(accountName, creditAndBalance);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Uses the user locale the device API reports for this device, so the placeholder name is in
     * that language; a missing bundle makes ResourceBundle.getBundle throw, unlike a missing key.
     */
    private String getNoAccountName(@PathVariable long deviceId) {
        Locale locale = extDeviceAPI.getUserLocale(deviceId);
        ResourceBundle bundle = ResourceBundle.getBundle("biz.papercut.pcng.ext.device.messages", locale, getClass().getClassLoader());
        String messageKey = "ExtDeviceReleaseAPI.job-details.account-name.account-selection-required";
        // Falls back to an empty name if the message key is missing
        return bundle.containsKey(messageKey) ? bundle.getString(messageKey) : "";
    }
}
