/*
 * Exception for an unknown host when connecting to the authorisation server; like its siblings,
 * franchise constructors wrap the franchise in a one-element String array.
 */
package au.com.obbetix.localsecurity.mas.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityUnknownHostException extends InfomediaException
{
	private static final String message = "Unable to connect to the Microcat Authorisation Server. Unknown host - wrong IP address or port.";

	public LocalSecurityUnknownHostException()
	{
		super(message);
	}

    public LocalSecurityUnknownHostException(String franchise)
    {
        super(message, new String[] {franchise});
    }

    public LocalSecurityUnknownHostException(String message, String franchise)
    {
        super(message, new String[] {franchise});
    }

    public int getLexiconId() 
    {
        // Returns -1 rather than a positive id as the two sibling exceptions do;
        // getDefaultLexiconMessage still supplies the fixed text.
        return -1;
    }
    public String getDefaultLexiconMessage() 
    {
        return message;
    }
}
