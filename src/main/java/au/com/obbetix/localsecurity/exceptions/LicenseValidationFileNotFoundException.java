/*
 * Signals a missing licence validation file, using a fixed message and optionally the file name as
 * a one-element argument array.
 */
package au.com.obbetix.localsecurity.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LicenseValidationFileNotFoundException extends InfomediaException {
	
	private final static String message = "The license validation file is not exist.";
	
	public LicenseValidationFileNotFoundException() {
		super(message);
	}
	
    public LicenseValidationFileNotFoundException(String fileName) {
        super(message, new String[]{fileName});
    }

    @Override
    public int getLexiconId() {
        return -1;
    }

    /**
     * Always returns the fixed text, even when a file name was supplied.
     */
    @Override
    public String getDefaultLexiconMessage() {
        return message;
    }

	
}
