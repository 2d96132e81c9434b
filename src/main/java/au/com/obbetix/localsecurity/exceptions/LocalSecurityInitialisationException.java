/*
 * Unchecked exception for local security initialisation failures. Its constructors forward the
 * message and cause unchanged to RuntimeException.
 */
package au.com.obbetix.localsecurity.exceptions;

public class LocalSecurityInitialisationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LocalSecurityInitialisationException() {
    }

    /**
     * Keeping the cause leaves the originating failure in the stack trace.
     */
    public LocalSecurityInitialisationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public LocalSecurityInitialisationException(final String message) {
        super(message);
    }

    public LocalSecurityInitialisationException(final Throwable cause) {
        super(cause);
    }
}
