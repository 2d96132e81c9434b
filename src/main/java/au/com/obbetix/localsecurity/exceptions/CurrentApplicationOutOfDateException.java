/*
 * Signals that the running application is out of date. It uses either the fixed message in the
 * static field below or a caller message plus a franchise.
 */
package au.com.obbetix.localsecurity.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class CurrentApplicationOutOfDateException extends InfomediaException {
    
	private final static String message = "The version of Microcat you are running is out of date and will not continue to run. " +
			"Please update the application and data by installing the latest version of Microcat LIVE.";
	
	public CurrentApplicationOutOfDateException() {
		super(message);
	}
	
    /**
     * The message parameter shadows the static field, so getDefaultLexiconMessage still returns
     * the fixed text.
     */
    public CurrentApplicationOutOfDateException(String message, String franchise) {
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
