/*
 * Serves a device's requests about one user's held print jobs: listing, counting and summarising
 * them, pricing and releasing them with changed settings, changing only their settings, and
 * looking up the account a job charges. Each handler takes the device id and username from the
 * path and hands the work to the release API or the jobs updater. It then turns the result into a
 * JSON-ready map through the response creator or, for release, the release status creator. The
 * handlers keep no state between calls, and the four collaborators are set once in the
 * constructor.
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

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("unused") // Spring handlers
@DeviceApiVersionOneOnlyRestController
public class DeviceApiPrintController {

    private final DevicePrintJobsResponseCreator responseCreator;
    /**
     * Does the job lookups, pricing and release for every handler except updatePrintJobs.
     */
    private final ExtDeviceReleaseAPI releaseApi;
    private final DevicePrintJobsUpdater jobsUpdater;
    /**
     * Used only to find the user's locale for the no-account name.
     */
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    DeviceApiPrintController(
        DevicePrintJobsResponseCreator responseCreator,
        ExtDeviceReleaseAPI releaseApi,
        DevicePrintJobsUpdater jobUpdater,
        ExtDeviceAPI extDeviceAPI
    ) {
        this.responseCreator = responseCreator;
        this.releaseApi = releaseApi;
        this.jobsUpdater = jobUpdater;
        this.extDeviceAPI = extDeviceAPI;
    }

    @PostMapping(value = "/{username}/held-print-jobs/cost", consumes = "application/json")
    public ResponseEntity<Object> calculatePrintJobsCost(
        @PathVariable long deviceId,
        @PathVariable String username,
        @Valid @RequestBody DevicePrintJobsUpdate update) {
        // The settings go through the same DevicePrintJobsUpdater.toUpdates conversion as in
        // releasePrintJobs, so a cost request and a release request with the same body pass the
        // same setting updates to the release API.
        CostChange costChange = releaseApi.calculateHeldPrintJobsCost(
            deviceId,
            username,
            update.getJobIds(),
            DevicePrintJobsUpdater.toUpdates(update.getSettings()));

        return new ResponseEntity<>(responseCreator.createCostResponse(costChange), HttpStatus.OK);
    }

    /**
     * Transactional, so fetching the jobs and building the response body from them run in one
     * transaction; version is handed to the response creator along with the jobs.
     */
    @GetMapping(value = {"/{username}/held-print-jobs"})
    @Transactional
    public ResponseEntity<Object> getHeldPrintJobs(@PathVariable Version version,
                                                          @PathVariable long deviceId,
                                                          @PathVariable String username,
                                                          @RequestParam(required = false, defaultValue = "0") int offset,
                                                          @RequestParam(required = false, defaultValue = "0") int limit) {
        // Offset and limit arrive as 0 when the query omits them and are passed on unchanged; what
        // 0 means is left to the release API.
        List<HeldPrintJob> heldPrintJobs = releaseApi.getHeldPrintJobs(deviceId, username, offset, limit);
        Map<String, Object> responseBody = responseCreator.createHeldPrintJobsResponse(heldPrintJobs, version);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @Deprecated(since = "1.5")
    @GetMapping(value = {"/{username}/held-print-jobs/count"})
    public ResponseEntity<Object> getHeldPrintJobsCount(@PathVariable long deviceId, @PathVariable String username) {
        // Reads the job count out of the full held-jobs summary; with 3 held jobs the body is
        // {"count": 3}, held in an immutable single-entry map.
        var count = releaseApi.getHeldPrintJobsSummary(deviceId, username).getJobCount();
        Map<String, Object> responseBody = Collections.singletonMap("count", count);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @GetMapping(value = {"/{username}/held-print-jobs/summary"})
    public ResponseEntity<Object> getHeldPrintJobsSummary(@PathVariable long deviceId, @PathVariable String username) {
        return new ResponseEntity<>(
            responseCreator.createSummaryResponse(releaseApi.getHeldPrintJobsSummary(deviceId, username)),
            HttpStatus.OK
        );
    }

    @PostMapping(value = {"/{username}/held-print-jobs/release"}, consumes = "application/json")
    public ResponseEntity<Object> releasePrintJobs(
            @PathVariable long deviceId,
            @PathVariable String username,
            @Valid @RequestBody DevicePrintJobsUpdate update) {
        // Settings are converted before the release call, so a conversion failure stops the
        // request before any job is updated or released.
        PrintSettingUpdates printSettingUpdates = DevicePrintJobsUpdater.toUpdates(update.getSettings());

        JobReleaseResponse releaseResponse = releaseApi.updateAndReleaseHeldPrintJobs(deviceId, username, update.getJobIds(), printSettingUpdates);
        // The reply body comes from the release status creator, not from the response creator the
        // other handlers use.
        Map<String, Object> responseBody = PrintReleaseStatusDataCreator.create(releaseResponse);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @PostMapping(value = {"/{username}/held-print-jobs/update"}, consumes = "application/json")
    public ResponseEntity<Object> updatePrintJobs(
            @PathVariable long deviceId,
            @PathVariable String username,
            @Valid @RequestBody DevicePrintJobsUpdate update) {

        // The raw settings from the body go to the jobs updater as they are, without the toUpdates
        // conversion the cost and release handlers do here.
        jobsUpdater.update(deviceId, username, update.getJobIds(), update.getSettings());

        // Replies 200 with no body; a failure can only surface as an exception thrown by the
        // updater.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @GetMapping(value = {"/{username}/held-print-jobs/{jobId}/account/details"})
    public ResponseEntity<Object> getAccountDetails(
            @PathVariable long deviceId,
            @PathVariable String username,
            @PathVariable String jobId,
            @RequestParam boolean includeBalance) {

        final String accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId);
        // The account name is always looked up; the balance only when includeBalance is true,
        // otherwise null goes to the response creator.
        final AvailableCreditAndBalance creditAndBalance = includeBalance
            ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId) : null;
        final Map<String, Object> responseBody = responseCreator.createAccountDetailsResponse(accountName,
            creditAndBalance);

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    @GetMapping(value = {"/{username}/held-print-jobs/{jobId}/new-account/details"})
    public ResponseEntity<Object> getAccountDetails(
            @PathVariable long deviceId,
            @PathVariable String username,
            @PathVariable String jobId,
            @Nullable @RequestParam Long accountId,
            @RequestParam boolean includeBalance) {

        final String accountName;
        final AvailableCreditAndBalance creditAndBalance;

        // When NoAccountWorkaround flags the given accountId, the release API is not asked at all:
        // the name is the localized selection prompt and, if a balance is wanted, it is reported
        // as three zeros.
        if (NoAccountWorkaround.isWorkaround(accountId)) {
            accountName = getNoAccountName(deviceId);
            creditAndBalance = includeBalance ? new AvailableCreditAndBalance(0.0, 0.0, 0.0) : null;
        } else {
            // This overload passes accountId on to both lookups; the /account/details handler
            // above calls the versions that take no account id.
            accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId, accountId);
            creditAndBalance = includeBalance
                ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId, accountId) : null;
        }

        final Map<String, Object> responseBody =
            responseCreator.createAccountDetailsResponse(accountName, creditAndBalance);

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /*
     * Localized text shown as the account name when an account still has to be selected,
     * or an empty string if the user's bundle has no such message.
     */
    private String getNoAccountName(final @PathVariable long deviceId) {
        // The locale is the one the device API reports for this device's user, so the text follows
        // that user's language.
        final Locale locale = extDeviceAPI.getUserLocale(deviceId);
        // Loading with this class's class loader searches the same classpath as this controller;
        // if no bundle of that base name exists at all, getBundle throws MissingResourceException,
        // and the empty-string fallback below only covers a missing key.
        final ResourceBundle bundle =
            ResourceBundle.getBundle("biz.papercut.pcng.ext.device.messages", locale, this.getClass().getClassLoader());
        final String usernameToSelectFrom = "ExtDeviceReleaseAPI.job-details.account-name.account-selection-required";

        return bundle.containsKey(usernameToSelectFrom) ? bundle.getString(usernameToSelectFrom) : "";
    }

}
