/*
 * Turns the optional settings from a device request into PrintSettingUpdates, and through update
 * applies them to the user's held jobs via the release API. The controller also calls toUpdates
 * directly for pricing and release, so all three paths read settings alike. A setting is added
 * only when the client sent it, and the account only when marked overridden.
 */
package com.brarorex.device.api.controller.print;

import com.brarorex.device.api.model.print.DevicePrintJobsUpdate;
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
public class DevicePrintJobsUpdater {
    private final ExtDeviceReleaseAPI releaseApi;

    @Autowired
    DevicePrintJobsUpdater(ExtDeviceReleaseAPI releaseApi) {
        this.releaseApi = releaseApi;
    }

    public void update(long deviceId, String username, List<String> jobIds, DevicePrintJobsUpdate.Settings settings) {
        releaseApi.updateHeldPrintJobs(deviceId, username, jobIds, toUpdates(settings));
    }

    // package-private
    static PrintSettingUpdates toUpdates(@Nullable DevicePrintJobsUpdate.Settings settings) {
        PrintSettingUpdates.Builder builder = PrintSettingUpdates.builder();
        // A request without settings produces an empty update set rather than failing.
        if (settings == null) {
            return builder.build();
        }

        // A null field means the client left that setting unchanged, so it is not added to the
        // builder.
        if (settings.getGrayscale() != null) {
            builder.set(PrintSettingType.GRAYSCALE, settings.getGrayscale());
        }
        if (settings.getDuplex() != null) {
            builder.set(PrintSettingType.DUPLEX, settings.getDuplex());
        }
        if (settings.getCopies() != null) {
            builder.set(PrintSettingType.COPIES, settings.getCopies());
        }

        if (settings.isAccountOverridden()) {
            DevicePrintJobsUpdate.Settings.Account account = settings.getAccount();
            final AccountInfo accountInfo;
            // Example: an override with no account or with id -99 clears the account; id null or 0
            // selects the personal account; id 12 selects shared account 12 with the sent comment
            // and invoiced values.
            if (account == null || NoAccountWorkaround.isWorkaround(account.getId())) {
                accountInfo = null;
            } else {
                if (account.getId() == null || account.getId().intValue() == 0) {
                    accountInfo = AccountInfo.personalAccount();
                } else {
                    accountInfo = SharedAccountInfo.builder(account.getId().intValue())
                            .comment(account.getComment())
                            .invoiced(account.getInvoiced())
                            .build();
                }
            }
            // The entry is set even when accountInfo is null, which is how the no-account choice
            // reaches the release API.
            builder.set(PrintSettingType.ACCOUNT_INFO, accountInfo);
        }

        return builder.build();
    }
}
