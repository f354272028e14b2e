/*
 * Maps release-API domain objects to the response DTOs returned by the version-two print-job
 * routes: release status, the held-job list with current, original and editable settings, and
 * account details with optional credit and balance. DeviceApiPrintJobController calls the
 * package-private builders. Private helpers build the nested settings and account DTOs for each
 * job.
 */
package com.brarorex.device.api.controller.v2.print;

import com.brarorex.device.api.dto.print.AccountDetailsDto;
import com.brarorex.device.api.dto.print.AccountDto;
import com.brarorex.device.api.dto.print.AccountTypeDetailsDto;
import com.brarorex.device.api.dto.print.CreditAndBalanceDto;
import com.brarorex.device.api.dto.print.HeldPrintJobDto;
import com.brarorex.device.api.dto.print.HeldPrintJobsDto;
import com.brarorex.device.api.dto.print.PrintReleaseStatusDataDto;
import com.brarorex.device.api.dto.print.SettingsDto;
import com.brarorex.device.api.dto.print.SettingsEditableDto;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.PrintReleaseStatusDataCreator;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.PrintSettingsEditable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public
class DevicePrintResponseCreator {

  /**
   * The release response is first turned into a map by PrintReleaseStatusDataCreator and then read
   * back by key. status, statusMessage and jobsReleased are read unconditionally. printerIds and
   * printerStatus are copied only when the map contains a printerIds key; otherwise those DTO
   * fields stay unset.
   */
  PrintReleaseStatusDataDto createPrintReleaseStatusData(final JobReleaseResponse response) {
    Map<String, Object> jobResponseMap = PrintReleaseStatusDataCreator.create(response);

    PrintReleaseStatusDataDto statusDto = new PrintReleaseStatusDataDto();
    statusDto.setStatus((String) jobResponseMap.get("status"));
    statusDto.setStatusMessage((String) jobResponseMap.get("statusMessage"));
    statusDto.setJobsReleased((Integer) jobResponseMap.get("jobsReleased"));

    if (jobResponseMap.containsKey("printerIds")) {
      statusDto.setPrinterIds((List) jobResponseMap.get("printerIds"));
      statusDto.setPrinterStatus((String) jobResponseMap.get("printerStatus"));
    }

    return statusDto;
  }

  HeldPrintJobsDto createHeldPrintJobsResponse(List<HeldPrintJob> heldPrintJobs) {
    HeldPrintJobsDto heldPrintJobsDto = new HeldPrintJobsDto();
    // Jobs are mapped one by one in input order; an empty list yields a DTO with an empty jobs
    // list.
    heldPrintJobsDto.setJobs(heldPrintJobs.stream().map(this::responseForJob).collect(Collectors.toList()));
    return heldPrintJobsDto;
  }

  private HeldPrintJobDto responseForJob(HeldPrintJob printJob) {

    HeldPrintJobDto dto = new HeldPrintJobDto();

    dto.setJobId(printJob.getJobEventId());
    dto.setDocumentName(printJob.getDocumentName());
    dto.setDescription(printJob.getDescription());
    dto.setClientMachine(printJob.getClientMachine());
    dto.setNumPages(printJob.getTotalPages());
    dto.setPrintedByUser(printJob.getPrintedByUser());
    dto.setPrinterName(printJob.getPrinterName());

    dto.setTime(printJob.getTime().getTime());
    dto.setCost(printJob.getJobCost());

    // Current/active settings
    SettingsDto settings = createSettingsResponse(printJob.isGrayscale(),
        printJob.isDuplex(), printJob.getPaperSizeName(), printJob.getCopies(),
        printJob.activePrintSettings());

    dto.setSettings(settings);

    // Show original job/settings if they have been modified
    if (printJob.isSettingsModified()) {
      // For an unmodified job, originalCost and originalSettings stay unset. The original settings
      // object supplies both the scalar values and its own account info.
      dto.setOriginalCost(printJob.getOriginalCost().getJobCost());
      SettingsDto originalSettings = createSettingsResponse(printJob.getOriginalSettings().isGrayscale(),
          printJob.getOriginalSettings().isDuplex(), printJob.getOriginalSettings().getPaperSizeName(),
          printJob.getOriginalSettings().getCopies(), printJob.getOriginalSettings());
      dto.setOriginalSettings(originalSettings);
    }

    // Always show editable (even if nothing is editable)
    dto.setSettingsEditable(createSettingsEditableResponse(printJob));

    return dto;
  }

  /**
   * Scalar values arrive as arguments while the account comes from printSettings. This lets the
   * same helper build both the current view (job getters plus activePrintSettings) and the
   * original view. An empty account info leaves the account field unset.
   */
  private SettingsDto createSettingsResponse(
      final boolean grayscale,
      final boolean duplex,
      final String paperSizeName,
      final int copies,
      final PrintSettings printSettings) {

    final SettingsDto settings = new SettingsDto();
    settings.setGrayscale(grayscale);
    settings.setDuplex(duplex);
    settings.setPaperSize(paperSizeName);
    settings.setCopies(copies);
    printSettings.getAccountInfo().ifPresent(accountInfo
        -> settings.setAccount(createAccountResponse(accountInfo)));
    return settings;
  }

  /**
   * Copies the grayscale, duplex, copies and account editability flags one-to-one into the DTO.
   */
  private SettingsEditableDto createSettingsEditableResponse(HeldPrintJob printJob) {
    PrintSettingsEditable editable = printJob.getSettingsEditable();
    SettingsEditableDto dto = new SettingsEditableDto();
    dto.setGrayscale(editable.isGrayscaleEditable());
    dto.setDuplex(editable.isDuplexEditable());
    dto.setCopies(editable.isCopiesEditable());
    dto.setAccount(editable.isAccountEditable());
    return dto;
  }

  /**
   * isPersonal is set in every case, but sharedAccount is filled only when the account info holds
   * a shared account. Within it, comment and invoiced are copied only when present, so absent
   * values stay unset on the AccountDto.
   */
  private AccountTypeDetailsDto createAccountResponse(AccountInfo accountInfo) {
    final AccountTypeDetailsDto accountTypeDetailsDto = new AccountTypeDetailsDto();
    accountTypeDetailsDto.setIsPersonal(accountInfo.isPersonal());
    accountInfo.sharedAccount().ifPresent(sharedAccount -> {
      AccountDto accountDto = new AccountDto();
      accountDto.setAccountId(sharedAccount.getAccountId());
      sharedAccount.getComment().ifPresent(accountDto::setComment);
      sharedAccount.getInvoiced().ifPresent(accountDto::setInvoiced);
      accountTypeDetailsDto.setSharedAccount(accountDto);
    });
    return accountTypeDetailsDto;
  }

  /**
   * When creditAndBalance is null, as the controller passes it whenever includeBalance is false,
   * only the name is set and the DTO has no creditAndBalance.
   */
  AccountDetailsDto createAccountDetailsResponse(String accountName, @Nullable AvailableCreditAndBalance creditAndBalance) {
    AccountDetailsDto dto = new AccountDetailsDto();
    dto.setName(accountName);
    if (creditAndBalance != null) {
      CreditAndBalanceDto creditAndBalanceDto = new CreditAndBalanceDto();
      creditAndBalanceDto.setBalance(creditAndBalance.getBalance());
      creditAndBalanceDto.setCredit(creditAndBalance.getAvailableCredit());
      creditAndBalanceDto.setIsRestricted(creditAndBalance.isRestricted());
      dto.setCreditAndBalance(creditAndBalanceDto);
    }
    return dto;
  }
}
