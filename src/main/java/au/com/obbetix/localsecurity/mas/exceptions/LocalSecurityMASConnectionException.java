/*
 * Exception for a failed connection to the authorisation server; constructors taking a franchise
 * pass it to the superclass as a one-element String array.
 */
package au.com.obbetix.localsecurity.mas.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityMASConnectionException extends InfomediaException
{
	private static final String message = "Could not connect to the Microcat Authorisation Server";

	public LocalSecurityMASConnectionException()
	{
		super(message);
	}

    public LocalSecurityMASConnectionException(String franchise)
    {
        super(message, new String[] {franchise});
    }

    /**
     * The message parameter shadows the static field, so callers' text replaces the default here,
     * while getDefaultLexiconMessage still returns the field.
     */
    public LocalSecurityMASConnectionException(String message, String franchise)
    {
        super(message, new String[] {franchise});
    }

    public int getLexiconId() 
    {
        return 2609;
    }
    public String getDefaultLexiconMessage() 
    {
        return message;
    }
}
