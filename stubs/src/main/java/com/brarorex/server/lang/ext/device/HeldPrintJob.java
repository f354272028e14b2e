/* Stands in for the host application server: a print job held until its user releases it at a device. */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.lang.ext.device.release.AccountInfo;
import com.brarorex.server.lang.ext.device.release.Cost;
import com.brarorex.server.lang.ext.device.release.PrintSettings;
import com.brarorex.server.lang.ext.device.release.PrintSettingsEditable;
import com.brarorex.server.lang.ext.device.release.PrintedTime;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class HeldPrintJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jobEventId;
    private final String documentName;
    private final String description;
    @Nullable
    private final String clientMachine;
    @Nullable
    private final String printedByUser;
    private final int totalPages;
    @Nullable
    private final String printerName;
    private final PrintedTime time;
    private final PrintSettings originalSettings;
    private final Cost originalCost;
    private final PrintSettingsEditable settingsEditable;
    @Nullable
    private final PrintSettings modifiedSettings;
    @Nullable
    private final Cost modifiedCost;

    /** modifiedSettings and modifiedCost are null while the job prints as submitted. */
    public HeldPrintJob(String jobEventId, String documentName, String description, @Nullable String clientMachine,
                        @Nullable String printedByUser, int totalPages, @Nullable String printerName, PrintedTime time,
                        PrintSettings originalSettings, Cost originalCost, PrintSettingsEditable settingsEditable,
                        @Nullable PrintSettings modifiedSettings, @Nullable Cost modifiedCost) {
        this.jobEventId = jobEventId;
        this.documentName = documentName;
        this.description = description;
        this.clientMachine = clientMachine;
        this.printedByUser = printedByUser;
        this.totalPages = totalPages;
        this.printerName = printerName;
        this.time = time;
        this.originalSettings = originalSettings;
        this.originalCost = originalCost;
        this.settingsEditable = settingsEditable;
        this.modifiedSettings = modifiedSettings;
        this.modifiedCost = modifiedCost;
    }

    public String getJobEventId() {
        return jobEventId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getDescription() {
        return description;
    }

    @Nullable
    public String getClientMachine() {
        return clientMachine;
    }

    @Nullable
    public String getPrintedByUser() {
        return printedByUser;
    }

    /** Pages of one copy. */
    public int getTotalPages() {
        return totalPages;
    }

    @Nullable
    public String getPrinterName() {
        return printerName;
    }

    public Date getTime() {
        return time.getDate();
    }

    /** The cost with the settings the job will print with. */
    public double getJobCost() {
        return (modifiedCost != null ? modifiedCost : originalCost).getJobCost();
    }

    /** The settings the job will print with. */
    public PrintSettings activePrintSettings() {
        return modifiedSettings != null ? modifiedSettings : originalSettings;
    }

    public boolean isGrayscale() {
        return activePrintSettings().isGrayscale();
    }

    public boolean isDuplex() {
        return activePrintSettings().isDuplex();
    }

    @Nullable
    public String getPaperSizeName() {
        return activePrintSettings().getPaperSizeName();
    }

    public int getCopies() {
        return activePrintSettings().getCopies();
    }

    public Optional<AccountInfo> getAccountInfo() {
        return activePrintSettings().getAccountInfo();
    }

    public boolean isSettingsModified() {
        return modifiedSettings != null;
    }

    public Cost getOriginalCost() {
        return originalCost;
    }

    public PrintSettings getOriginalSettings() {
        return originalSettings;
    }

    public Optional<PrintSettings> getModifiedSettings() {
        return Optional.ofNullable(modifiedSettings);
    }

    public PrintSettingsEditable getSettingsEditable() {
        return settingsEditable;
    }

    /** The job is still charged to the account it was submitted with. */
    public boolean hasOriginalAccount() {
        return Objects.equals(originalSettings.getAccountInfo(), activePrintSettings().getAccountInfo());
    }

    @Override
    public String toString() {
        return "HeldPrintJob{" + jobEventId + ", " + documentName + ", " + activePrintSettings() + '}';
    }

    // --- konica ---
    /** The job's cost in the host's currency, as the server's locale writes it. */
    public String getFormattedJobCost() {
        java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.getDefault());
        format.setCurrency(java.util.Currency.getInstance(
                com.brarorex.server.host.HostData.current().serverConfig.getOrDefault("currency", "USD")));
        return format.format(getJobCost());
    }
}
