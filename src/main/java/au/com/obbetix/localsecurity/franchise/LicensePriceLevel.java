/*
 * Holds one license price level: a description, a security level string, a numeric lexicon id and
 * a default flag, all set once in the constructor and exposed only through getters.
 */
package au.com.obbetix.localsecurity.franchise;

import org.apache.log4j.Logger;

public class LicensePriceLevel {

    private static Logger log = Logger.getLogger(LicensePriceLevel.class);

    private int lexiconId;
    private boolean isDefault;
    private String description;
    private String securityLevel;

    public LicensePriceLevel(String description, String securityLevel, int lexiconId, boolean isDefault) {
        this.lexiconId = lexiconId;
        this.isDefault = isDefault;
        this.description = description;
        this.securityLevel = securityLevel;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    /**
     * Returns the int id as its decimal string, so 42 becomes "42".
     */
    public String getLexiconId() {
        return String.valueOf(this.lexiconId);
    }

    public boolean getIsDefault() {
        return this.isDefault;
    }

    public String getDescription() {
        return this.description;
    }
}
