/*
 * Unchecked exception for an invalid local licence. Each constructor forwards its message and
 * cause unchanged to RuntimeException.
 */
package au.com.obbetix.localsecurity.exceptions;

public class InvalidLocalLicenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidLocalLicenceException() { }

    public InvalidLocalLicenceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidLocalLicenceException(final String message) {
        super(message);
    }

    /**
     * Given only a cause, RuntimeException takes the message from the cause's toString.
     */
    public InvalidLocalLicenceException(final Throwable cause) {
        super(cause);
    }
}
