/* Stands in for the host application server: turns a low-level failure into one a person can read. */
package com.brarorex.server.lang;

import biz.papercut.pcng.util.ApplicationException;

public final class Exceptions {

    private Exceptions() {
    }

    /** The message, followed by the reason the failure itself gives (when it gives one). */
    public static ApplicationException friendlier(Throwable failure, String message) {
        String reason = failure.getMessage();
        return new ApplicationException(reason == null || reason.isBlank() ? message : message + ": " + reason, failure);
    }
}
