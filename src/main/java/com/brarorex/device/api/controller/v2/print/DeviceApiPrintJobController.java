/*
 * Serves the version-two held-print-job routes for one user at one device: listing and summarising
 * held jobs, pricing proposed setting changes, applying changes, releasing jobs and looking up the
 * account a job is charged to. Request settings are turned into PrintSettingUpdates by
 * DevicePrintJobsUpdateService, and the work itself is done by ExtDeviceReleaseAPI. Domain results
 * are mapped to response DTOs by DevicePrintResponseCreator or inline. The cost, release and
 * update routes share the same PrintJobsUpdateDto body, so one client payload can be priced and
 * then released or saved.
 */
package com.brarorex.device.api.controller.v2.print;

import com.brarorex.device.api.controller.DeviceApiVersionTwoOnlyRestController;
import com.brarorex.device.api.dto.print.AccountDetailsDto;
import com.brarorex.device.api.dto.print.HeldPrintJobsDto;
import com.brarorex.device.api.dto.print.PrintCostDto;
import com.brarorex.device.api.dto.print.PrintJobsUpdateDto;
import com.brarorex.device.api.dto.print.PrintReleaseStatusDataDto;
import com.brarorex.device.api.dto.print.PrintSummaryDto;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.release.CostChange;
import com.brarorex.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;

import jakarta.validation.Valid;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@DeviceApiVersionTwoOnlyRestController
public class DeviceApiPrintJobController {

  private final DevicePrintResponseCreator responseCreator;
  private final ExtDeviceReleaseAPI releaseApi;
  private final DevicePrintJobsUpdateService devicePrintJobsUpdateService;

  @Autowired
  public DeviceApiPrintJobController(DevicePrintResponseCreator responseCreator,
      ExtDeviceReleaseAPI releaseApi, DevicePrintJobsUpdateService devicePrintJobsUpdateService) {
    this.responseCreator = responseCreator;
    this.releaseApi = releaseApi;
    this.devicePrintJobsUpdateService = devicePrintJobsUpdateService;
  }

  /**
   * Prices the listed jobs against the requested settings and returns only the cost and savings
   * from the resulting CostChange.
   */
  @PostMapping("/{username}/held-print-jobs/cost")
  public ResponseEntity<PrintCostDto> calculatePrintJobsCost(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username,
      @Valid @RequestBody final PrintJobsUpdateDto update) {

    // Settings go through the same toUpdates conversion as the release route, so the priced change
    // matches the PrintSettingUpdates a release with the same body would apply.
    CostChange costChange =
        releaseApi.calculateHeldPrintJobsCost(deviceId, username, update.getJobIds(),
            devicePrintJobsUpdateService.toUpdates(update.getSettings()));
    PrintCostDto printCostDto = new PrintCostDto();
    printCostDto.setCost(costChange.getCost());
    printCostDto.setSavings(costChange.getSavings());

    return ResponseEntity.ok(printCostDto);
  }

  /**
   * The transaction covers both the fetch and responseCreator's mapping, so each job's properties
   * are read within the same transaction as the query.
   */
  @GetMapping("/{username}/held-print-jobs")
  @Transactional
  public ResponseEntity<HeldPrintJobsDto> getHeldPrintJobs(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username,
      @RequestParam(name = "offset", required = false, defaultValue = "0") final int offset,
      @RequestParam(name = "limit", required = false, defaultValue = "0") final int limit) {
    // offset and limit both default to 0 and are passed through unchanged; what a limit of 0 means
    // is decided by getHeldPrintJobs.
    List<HeldPrintJob> heldPrintJobs =
        releaseApi.getHeldPrintJobs(deviceId, username, offset, limit);
    return ResponseEntity.ok(responseCreator.createHeldPrintJobsResponse(heldPrintJobs));
  }

  @GetMapping("/{username}/held-print-jobs/summary")
  public ResponseEntity<PrintSummaryDto> getHeldPrintJobsSummary(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username) {
    // Only the job count and total page count from the summary are exposed.
    HeldPrintJobsSummary heldPrintJobsSummary =
        releaseApi.getHeldPrintJobsSummary(deviceId, username);
    PrintSummaryDto printSummaryDto = new PrintSummaryDto();
    printSummaryDto.setJobs(heldPrintJobsSummary.getJobCount());
    printSummaryDto.setPages(heldPrintJobsSummary.getTotalPages());
    return ResponseEntity.ok(printSummaryDto);
  }

  @PostMapping("/{username}/held-print-jobs/release")
  public ResponseEntity<PrintReleaseStatusDataDto> releasePrintJobs(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username,
      @Valid @RequestBody PrintJobsUpdateDto update) {
    // Conversion happens before the release call, and a missing settings object becomes an empty
    // PrintSettingUpdates rather than null.
    PrintSettingUpdates printSettingUpdates =
        devicePrintJobsUpdateService.toUpdates(update.getSettings());
    // A single call both applies the updates and releases the jobs; responseCreator then flattens
    // the JobReleaseResponse into status fields.
    JobReleaseResponse releaseResponse = releaseApi
        .updateAndReleaseHeldPrintJobs(deviceId, username, update.getJobIds(), printSettingUpdates);
    PrintReleaseStatusDataDto printReleaseStatusDataDto =
        responseCreator.createPrintReleaseStatusData(releaseResponse);
    return ResponseEntity.ok(printReleaseStatusDataDto);
  }

  @PostMapping("/{username}/held-print-jobs/update")
  public ResponseEntity<Object> updatePrintJobs(@PathVariable("deviceId") final long deviceId,
      @PathVariable("username") final String username,
      @Valid @RequestBody final PrintJobsUpdateDto update) {

    // Unlike the release route, the settings conversion happens inside the service's update
    // method; the reply is a 200 with an empty body.
    devicePrintJobsUpdateService.update(deviceId, username, update.getJobIds(), update.getSettings());

    return ResponseEntity.ok().build();
  }

  /**
   * includeBalance has no default, so it must be sent. When it is false the balance lookup is
   * skipped, null is passed on, and the response carries no credit or balance.
   */
  @GetMapping("/{username}/held-print-jobs/{jobId}/account/details")
  public ResponseEntity<AccountDetailsDto> getAccountDetails(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username,
      @PathVariable("jobId") final String jobId,
      @RequestParam("includeBalance") final boolean includeBalance) {

    String accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId);
    AvailableCreditAndBalance creditAndBalance = includeBalance
        ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId)
        : null;

    AccountDetailsDto accountDetailsResponse =
        responseCreator.createAccountDetailsResponse(accountName, creditAndBalance);
    return ResponseEntity.ok(accountDetailsResponse);
  }

  /**
   * Java overload of the route above under /new-account that also passes the accountId query
   * parameter to both the name lookup and the balance lookup; includeBalance again decides whether
   * the balance is fetched at all.
   */
  @GetMapping("/{username}/held-print-jobs/{jobId}/new-account/details")
  public ResponseEntity<AccountDetailsDto> getAccountDetails(
      @PathVariable("deviceId") final long deviceId, @PathVariable("username") final String username,
      @PathVariable("jobId") final String jobId,
      @Nullable @RequestParam("accountId") final Long accountId,
      @RequestParam("includeBalance") final boolean includeBalance) {

    String accountName = releaseApi.getHeldPrintJobAccountName(deviceId, username, jobId, accountId);
    AvailableCreditAndBalance creditAndBalance = includeBalance
        ? releaseApi.getHeldPrintJobAccountBalance(deviceId, username, jobId, accountId)
        : null;

    AccountDetailsDto accountDetailsResponse =
        responseCreator.createAccountDetailsResponse(accountName, creditAndBalance);
    return ResponseEntity.ok(accountDetailsResponse);
  }
}
