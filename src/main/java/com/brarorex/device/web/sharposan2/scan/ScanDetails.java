/*
 * Immutable value pairing the two scan job identifiers with an optional document name; equality,
 * hashing and the string form are all built from these same three fields.
 */
package com.brarorex.device.web.sharposan2.scan;

import biz.papercut.pcng.util.ObjectUtils;

import java.util.Objects;

import javax.annotation.Nullable;

public class ScanDetails {
    private final String sharpScanJobId;
    private final String papercutScanJobId;
    /**
     * May be null, as the constructor marks it nullable, so callers of the getter must handle
     * that.
     */
    private final String scanDocumentName;

    public ScanDetails(String sharpScanJobId, String papercutScanJobId, @Nullable String scanDocumentName) {
        this.sharpScanJobId = sharpScanJobId;
        this.papercutScanJobId = papercutScanJobId;
        this.scanDocumentName = scanDocumentName;
    }

    public String getSharpScanJobId() {
        return sharpScanJobId;
    }
    public String getPapercutScanJobId() {
        return papercutScanJobId;
    }
    public String getScanDocumentName() {
        return scanDocumentName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means an instance never equals a
        // subclass instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ScanDetails that = (ScanDetails) o;
        // Objects.equals treats two nulls as equal, so two details with matching ids and no
        // document name compare equal.
        return Objects.equals(sharpScanJobId, that.sharpScanJobId) && Objects.equals(papercutScanJobId, that.papercutScanJobId) && Objects.equals(scanDocumentName, that.scanDocumentName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always share a hash
        // code.
        return Objects.hash(sharpScanJobId, papercutScanJobId, scanDocumentName);
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("sharpScanJobId", sharpScanJobId)
                .append("papercutScanJobId", papercutScanJobId)
                .append("scanDocumentName", scanDocumentName)
                .toString();
    }
}
