/*
 * Reports a failure to access the dongle, with a caller message and optionally a franchise passed
 * on to the superclass as a one-element array.
 */
package au.com.obbetix.localsecurity.dongle.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityDongleAccessException extends InfomediaException {

    public LocalSecurityDongleAccessException(String message) {
        super(message);
    }

    public LocalSecurityDongleAccessException(String message, String franchise) {
        super(message, new String[]{franchise});
    }

    /**
     * Returns the fixed value -1 whichever constructor built the instance.
     */
    @Override
    public int getLexiconId() {
        return -1;
    }

    @Override
    public String getDefaultLexiconMessage() {
        return "Failed to access the dongle.";
    }
}
