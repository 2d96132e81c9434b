/*
 * Unchecked exception for an invalid local franchise. Its four constructors forward unchanged to
 * RuntimeException, so callers need not declare it.
 */
package au.com.obbetix.localsecurity.exceptions;

public class InvalidLocalFranchiseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Has no message or cause, so getMessage returns null.
     */
    public InvalidLocalFranchiseException() { }

    public InvalidLocalFranchiseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidLocalFranchiseException(final String message) {
        super(message);
    }

    public InvalidLocalFranchiseException(final Throwable cause) {
        super(cause);
    }
}
