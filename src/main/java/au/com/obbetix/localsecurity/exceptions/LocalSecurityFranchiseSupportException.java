/*
 * Signals that the dongle or MAS does not permit a franchise. It carries the fixed message or a
 * caller message, with the franchise passed as a one-element array.
 */
package au.com.obbetix.localsecurity.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityFranchiseSupportException extends InfomediaException {
	
	private final static String message = "The franchise is not supported by the local security. The Dongle/MAS is not programmed to allow access to this franchise.";
	
	public LocalSecurityFranchiseSupportException() {
		super(message);
	}
	
    public LocalSecurityFranchiseSupportException(String franchise) {
        super(message, new String[]{franchise});
    }

    /**
     * The caller message here shadows the static field, so getDefaultLexiconMessage still returns
     * the fixed text.
     */
    public LocalSecurityFranchiseSupportException(String message, String franchise) {
        super(message, new String[]{franchise});
    }

    @Override
    public int getLexiconId() {
        return -1;
    }

    @Override
    public String getDefaultLexiconMessage() {
        return message;
    }

	
}
