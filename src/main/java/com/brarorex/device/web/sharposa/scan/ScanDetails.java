package com.brarorex.device.web.sharposa.scan;

import biz.papercut.pcng.util.ObjectUtils;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Details relating to a scan job, including the Sharp job id and the PaperCut job id
 */
public class ScanDetails {

    private final String sharpScanJobId;
    private final String papercutScanJobId;
    private final String scanDocumentName;

    /**
     * @param sharpScanJobId    The Sharp job id
     * @param papercutScanJobId The PaperCut scan job id
     * @param scanDocumentName  The name of the scanned document, may be {@code null}
     */
    public ScanDetails(final String sharpScanJobId, final String papercutScanJobId,
                       final @Nullable String scanDocumentName) {
        this.sharpScanJobId = sharpScanJobId;
        this.papercutScanJobId = papercutScanJobId;
        this.scanDocumentName = scanDocumentName;
    }

    /**
     * @return The Sharp scan job id
     */
    public String getSharpScanJobId() {
        return sharpScanJobId;
    }

    /**
     * @return The PaperCut scan job id
     */
    public String getPapercutScanJobId() {
        return papercutScanJobId;
    }

    /**
     * @return The name of the scanned document. May return {@code null}
     */
    public String getScanDocumentName() {
        return scanDocumentName;
    }

    /**
     * @inheritDoc
     * @param o Object to compare
     * @return whether this object is equal to the given one
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance is never
        // equal to a plain ScanDetails, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ScanDetails that = (ScanDetails) o;
        // Objects.equals treats two null fields as equal, so two details with no document name can
        // still match, and no NullPointerException is thrown.
        return Objects.equals(sharpScanJobId, that.sharpScanJobId)
                && Objects.equals(papercutScanJobId, that.papercutScanJobId)
                && Objects.equals(scanDocumentName, that.scanDocumentName);
    }

    /**
     * @inheritDoc
     * @return a hash representation of this object
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always share a
        // hash code; null fields are allowed.
        return Objects.hash(sharpScanJobId, papercutScanJobId, scanDocumentName);
    }

    /**
     * @inheritDoc
     * @return a string representation of this ScanDetails object
     */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("sharpScanJobId", sharpScanJobId)
                .append("papercutScanJobId", papercutScanJobId)
                .append("scanDocumentName", scanDocumentName)
                .toString();
    }
}
