/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.epc.data.object;

/**
 * A code with its description and the lexicon entry that translates the description.
 */
public class CodeDescriptionPair {
    private final String code;
    private final String description;
    private final int lexiconId;

    public CodeDescriptionPair(String code, String description, int lexiconId) {
        this.code = code;
        this.description = description;
        this.lexiconId = lexiconId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
