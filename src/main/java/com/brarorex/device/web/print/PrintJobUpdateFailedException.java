package com.brarorex.device.web.print;

import javax.annotation.Nullable;

/**
 * Exception for when the requested update to a print job fails.
 */
public class PrintJobUpdateFailedException extends PrintJobException {

    private static final long serialVersionUID = -7636555636545096272L;

    public PrintJobUpdateFailedException(final String message) {
        super(message);
    }

    /**
     * A null backButtonUrl is stored as given and does not fall back to the print-release page.
     */
    public PrintJobUpdateFailedException(final String message, @Nullable final String backButtonUrl, final String jobId) {
        super(message, backButtonUrl, jobId);
    }
}
