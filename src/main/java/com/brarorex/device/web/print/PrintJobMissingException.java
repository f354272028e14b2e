package com.brarorex.device.web.print;

/**
 * Exception for when the print job with specified ID is not found.
 */
public class PrintJobMissingException extends PrintJobException {

    private static final long serialVersionUID = 526336862466473941L;

    /**
     * Always gets the print-release back button and no job id.
     */
    public PrintJobMissingException(final String message) {
        super(message);
    }
}
