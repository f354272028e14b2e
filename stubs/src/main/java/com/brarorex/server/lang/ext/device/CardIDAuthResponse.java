/* Stands in for the host application server: the answer to a login with a card or an ID number. */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public class CardIDAuthResponse extends AuthResponse {

    private static final long serialVersionUID = 1L;

    public enum CardIDAuthStatus implements AuthStatus {
        SUCCESS("Logged in."),
        UNKNOWN_CARD("The card is not known."),
        UNKNOWN_ID("The ID number is not known."),
        UNKNOWN_CARD_REQUEST_ASSOCIATION("The card is not known yet. Log in to link it to your account."),
        PIN_REQUIRED("Please enter your PIN."),
        NEW_PIN_REQUIRED("Please choose a PIN."),
        INVALID_PIN("The PIN is not correct."),
        LOGIN_METHOD_DISABLED("This way of logging in is not enabled on this device."),
        // --- konica ---
        UNKNOWN_CARD_INVALID_TYPE("The card's type is not one the device may use.");

        private final String description;

        CardIDAuthStatus(String description) {
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    public CardIDAuthResponse(CardIDAuthStatus status, @Nullable String userName) {
        this(status, userName, -1);
    }

    /** autoReleasedJobs: the jobs the login released on its own, -1 when it released none on its own. */
    public CardIDAuthResponse(CardIDAuthStatus status, @Nullable String userName, int autoReleasedJobs) {
        // a successful login reports the general success status, as every login answer does
        super(status == CardIDAuthStatus.SUCCESS, userName,
                status == CardIDAuthStatus.SUCCESS ? GeneralAuthStatus.SUCCESS : status, autoReleasedJobs);
    }
}
