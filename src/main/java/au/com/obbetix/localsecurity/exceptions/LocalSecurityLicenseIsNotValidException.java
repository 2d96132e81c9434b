/*
 * Reports an invalid license, by default with a fixed message about the dongle serial number, or
 * with a caller message plus a franchise string.
 */
package au.com.obbetix.localsecurity.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityLicenseIsNotValidException extends InfomediaException {
	
	private final static String message = "Dongle serial number is not valid.";
	
	public LocalSecurityLicenseIsNotValidException() {
		super(message);
	}
	
    public LocalSecurityLicenseIsNotValidException(String message, String franchise) {
        super(message, new String[]{franchise});
    }

    /**
     * Returns -1 whichever constructor built the instance.
     */
    @Override
    public int getLexiconId() {
        return -1;
    }

    @Override
    public String getDefaultLexiconMessage() {
        return message;
    }

	
}
