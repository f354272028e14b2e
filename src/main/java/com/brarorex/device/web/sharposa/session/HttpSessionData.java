/*
 * Immutable per-request session data built through a nested builder that extends the same base, so
 * build() hands the builder's current user session and scan settings straight to the new object.
 */
package com.brarorex.device.web.sharposa.session;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;

import java.util.Optional;

public final class HttpSessionData extends HttpSessionDataBase  {
    private HttpSessionData(Builder builder) {
        super(builder.userSession, builder.scanSettings);
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public Optional<ScanSettings> getScanSettings() {
        return Optional.ofNullable(scanSettings);
    }

    public static class Builder extends HttpSessionDataBase {
        public Builder(UserSession userSession) {
            // The user session is stored as the result of deepCopy(), and scan settings start
            // absent until setScanSettings accepts some.
            super(userSession.deepCopy(), null);
        }

        public Builder setScanSettings(ScanSettings scanSettings) {
            if (scanSettings == null) {
                throw new IllegalArgumentException("scanSettings could not be null.");
            }

            // Settings without a scan action id are ignored without error, keeping whatever was
            // stored before.
            if (scanSettings.getScanActionId().isPresent()) {
                this.scanSettings = scanSettings.copy();
            }

            return this;
        }

        public HttpSessionData build() {
            return new HttpSessionData(this);
        }
    }
}
