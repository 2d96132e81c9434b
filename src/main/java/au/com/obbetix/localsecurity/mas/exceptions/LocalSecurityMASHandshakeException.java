/*
 * Exception for a failed handshake with the authorisation server, pairing a fixed lexicon id with
 * a default message; franchise constructors wrap the franchise in a one-element array.
 */
package au.com.obbetix.localsecurity.mas.exceptions;

import au.com.obbetix.exception.InfomediaException;

public class LocalSecurityMASHandshakeException extends InfomediaException
{
	private static final String message = "Connection to the Microcat Authorisation Server failed.";

	public LocalSecurityMASHandshakeException()
	{
		super(message);
	}

    public LocalSecurityMASHandshakeException(String franchise)
    {
        super(message, new String[] {franchise});
    }

    /**
     * Here the parameter, not the static default, is passed to the superclass because the name
     * shadows the field.
     */
    public LocalSecurityMASHandshakeException(String message, String franchise)
    {
        super(message, new String[] {franchise});
    }

    public int getLexiconId() 
    {
        return 5744;
    }
    public String getDefaultLexiconMessage() 
    {
        return message;
    }
}
