/*
 * Turns the optional settings part of a print-job request into PrintSettingUpdates and, for the
 * update route, applies them through ExtDeviceReleaseAPI.updateHeldPrintJobs. toUpdates adds an
 * entry only for each setting the client supplied, so absent fields are left out of the update. A
 * null settings object yields an empty update.
 */
package com.brarorex.device.api.controller.v2.print;

import com.brarorex.device.api.dto.print.AccountDto;
import com.brarorex.device.api.dto.print.SettingsUpdateDto;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.PrintSettingType;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.ext.device.release.SharedAccountInfo;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DevicePrintJobsUpdateService {

  private final ExtDeviceReleaseAPI releaseApi;

  @Autowired
  public DevicePrintJobsUpdateService(ExtDeviceReleaseAPI releaseApi) {
    this.releaseApi = releaseApi;
  }

  /**
   * Builds the updates with toUpdates and hands them to the release API together with the job ids;
   * settings may be null here.
   */
  public void update(long deviceId, String username, List<String> jobIds, SettingsUpdateDto settings) {
    releaseApi.updateHeldPrintJobs(deviceId, username, jobIds, toUpdates(settings));
  }

  /**
   * Package-private, so the controller in the same package calls it directly for the cost and
   * release routes.
   */
  PrintSettingUpdates toUpdates(@Nullable SettingsUpdateDto settings) {

    PrintSettingUpdates.Builder printSettingsUpdateBuilder = PrintSettingUpdates.builder();

    if (settings == null) {
      return printSettingsUpdateBuilder.build();
    }

    // Null checks separate "not sent" from a real value: grayscale false still adds
    // GRAYSCALE=false, while an absent grayscale adds nothing.
    if (settings.getGrayscale() != null) {
      printSettingsUpdateBuilder.set(PrintSettingType.GRAYSCALE, settings.getGrayscale());
    }

    if (settings.getDuplex() != null) {
      printSettingsUpdateBuilder.set(PrintSettingType.DUPLEX, settings.getDuplex());
    }

    if (settings.getCopies() != null) {
      printSettingsUpdateBuilder.set(PrintSettingType.COPIES, settings.getCopies());
    }

    // The override is gated by isAccountOverridden rather than a null check, so an override whose
    // account is null is still recorded, with ACCOUNT_INFO set to null.
    if (settings.isAccountOverridden()) {
      AccountDto account = settings.getAccountOverride().getAccount();

      AccountInfo accountInfo;

      if (account == null) {
        accountInfo = null;
      } else if (
          account.getAccountId() != null &&
              account.getAccountId() != 0
      ) {
        // A non-null, non-zero id selects a shared account and carries its comment and invoiced
        // values along. An id that is null or 0, for example {"accountId": 0}, falls to the else
        // branch and selects the personal account.
        accountInfo =
            SharedAccountInfo.builder(account.getAccountId())
                .comment(account.getComment())
                .invoiced(account.getInvoiced())
                .build();
      } else {
        accountInfo = AccountInfo.personalAccount();
      }

      printSettingsUpdateBuilder.set(PrintSettingType.ACCOUNT_INFO, accountInfo);
    }

    return printSettingsUpdateBuilder.build();
  }
}
