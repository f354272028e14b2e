/* Stands in for the host application server: the icon (and its text) the login screen may show. */
package com.brarorex.server.lang.grows;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

public final class GrowsIconInfoResponse {

    private final boolean valid;
    @Nullable
    private final OffsetDateTime createdAt;
    @Nullable
    private final byte[] imageData;
    @Nullable
    private final byte[] modernImageData;
    @Nullable
    private final String displayText;

    public GrowsIconInfoResponse(boolean valid, @Nullable OffsetDateTime createdAt, @Nullable byte[] imageData,
                                 @Nullable byte[] modernImageData, @Nullable String displayText) {
        this.valid = valid;
        this.createdAt = createdAt;
        this.imageData = imageData;
        this.modernImageData = modernImageData;
        this.displayText = displayText;
    }

    public static GrowsIconInfoResponse invalid() {
        return new GrowsIconInfoResponse(false, null, null, null, null);
    }

    public boolean isValid() {
        return valid;
    }

    @Nullable
    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    /** The image for the modern or the classic user interface (the classic one when there is no modern one). */
    @Nullable
    public byte[] getImageData(boolean modernUi) {
        return modernUi && modernImageData != null ? modernImageData : imageData;
    }

    @Nullable
    public String getDisplayText() {
        return displayText;
    }
}
