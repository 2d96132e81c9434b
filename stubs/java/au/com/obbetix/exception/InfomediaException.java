/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.exception;

/**
 * Unchecked base of the library's exceptions: a message and the lexicon entry that a caller shows
 * in its own language.
 */
public abstract class InfomediaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InfomediaException(String message) {
        super(message);
    }

    public InfomediaException(String message, String[] parameters) {
        super(message);
    }

    public abstract int getLexiconId();

    public abstract String getDefaultLexiconMessage();
}
