package com.brarorex.device.web.print;

import java.util.Optional;

/**
 * Base class for errors related to print jobs.
 */
public class PrintJobException extends Exception {

    private static final long serialVersionUID = 8119034112682835416L;

    /**
     * The URL that is used by the "back" button in the UI of the error page. Default value refers to the print-release page.
     */
    private final String backButtonUrl;

    /**
     * If the failure is tied to a specific print job, provide the job id here.
     */
    private final String jobId;

    /**
     * Defaults the back button to the print-release page and attaches no job id.
     */
    public PrintJobException(final String message) {
        super(message);
        this.backButtonUrl = "print-release";
        this.jobId = null;
    }

    public PrintJobException(final String message, final String backButtonUrl, final String jobId) {
        super(message);
        this.backButtonUrl = backButtonUrl;
        this.jobId = jobId;
    }

    public String getBackButtonUrl() {
        return backButtonUrl;
    }

    /**
     * Empty when the message-only constructor was used or a null job id was passed.
     */
    public Optional<String> getJobId() {
        return Optional.ofNullable(jobId);
    }

}
