/* Stands in for the host application server: a failure reported by a host service. */
package biz.papercut.pcng.util;

public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    // --- fujifilm ---
    public ApplicationException(Throwable cause) {
        super(cause);
    }

    // --- hp ---
    public ApplicationException() {
    }
}
