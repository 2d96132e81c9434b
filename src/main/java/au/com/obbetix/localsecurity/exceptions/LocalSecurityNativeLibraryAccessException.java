package au.com.obbetix.localsecurity.exceptions;

import au.com.obbetix.exception.InfomediaException;

/** This exception is thrown if a problem occurs accessing the local security native library
*/
public class LocalSecurityNativeLibraryAccessException extends InfomediaException {
	
	private final static String message = "Unable to load the native library and failed to check security.";
	
	/**
	 * Only constructor: the fixed text is always the message, and no cause or parameter is
	 * carried.
	 */
	public LocalSecurityNativeLibraryAccessException() {
		super(message);
	}

    public int getLexiconId() {
        return -1;
    }

    @Override
    public String getDefaultLexiconMessage() {
        return message;
    }

	
}
