package au.com.obbetix.localsecurity.franchise;

import au.com.obbetix.globalization.Language;

import org.apache.log4j.Logger;

/**
 * The <code>DataLanguage</code> enumeration maps the dongle
 * representation of data languages to a <code>Language</code>.
 * This is done using an ISO 639 code.
 */
public enum DataLanguage {

    /* Each data language has an assigned ISO 639-1 code and the value
     * from the dongle. */

    ENGLISH          ("en",    1 ),
    /**
     * Numbering differs from ApplicationLanguage: French is 2 here but 3 there, German 3 here but
     * 2 there.
     */
    GERMAN           ("de",    3 ),
    FRENCH           ("fr",    2 ),
    SPANISH          ("es",    4 ),
    ITALIAN          ("it",    5 ),
    NORWEGIAN        ("no",    9 ),
    FINNISH          ("fi",    11),
    DUTCH            ("nl",    7 ),
    GREEK            ("el",    12),
    HUNGARIAN        ("hu",    13),
    PORTUGUESE       ("pt",    6 ),
    DANISH           ("da",    8 ),
    SWEDISH          ("sv",    10),
    RUSSIAN          ("ru",    14),
    CZECH            ("cs",    15),
    POLISH           ("pl",    16),
    JAPANESE         ("ja",    17),
    TURKISH          ("tr",    18),
    CHINESE_TRADITIONAL ("zh-tw", 19),
    THAI             ("th",    20),
    VIETNAMESE       ("vi",    21),
    CHINESE_SIMPLIFIED ("zh-cn", 22),
    KOREAN           ("ko",    23),
    /**
     * Values 24 and 25 have no member, so they fall back to English; there is no Indonesian or
     * Flemish entry.
     */
    ROMANIAN         ("ro",    26);

    private static Logger log = Logger.getLogger(DataLanguage.class);

    /** The ISO 639 code for the data language. */
    private String isoCode;
    
    /** The dongle value for the data language. */
    private int dongleValue;
    
    /**
     * Constructor for DataLanguage enumeration members
     * @param isoCode Local ISO 639 code for the language
     * @param dongleValue Dongle value for the language
     */
    DataLanguage(String isoCode, int dongleValue) {
        this.isoCode = isoCode;
        this.dongleValue = dongleValue;
    }
    
    /** Attempt to determine the appropriate Data language. If the value
     * cannot be mapped to a {@link Language} then English is assumed.
     * 
     * @param dongleValue The dongle value that should map to an data 
     * language.
     * @return The associated data language
     */
    private static Language getDataLanguage(int dongleValue) {
        log.debug(dongleValue);
        // First match in declaration order wins, so dongle values must stay unique.
        for(DataLanguage value : values()) {
            if(value.dongleValue == dongleValue) {
                return Language.getLanguage(value.isoCode);
            }
        }
        // Unmapped values such as 0, 24 or 27 return English instead of throwing.
        return Language.English; // default
    }
    
    /** Attempt to determine the appropriate Data language. If the ISO code
     * cannot be mapped to a {@link Language} then English is assumed.
     * 
     * @param isoCode The ISO 639 code value that should map to an data 
     * language.
     * @return The associated data language
     */
    private static Language getDataLanguage(String isoCode) {
        log.debug(isoCode);
        for(DataLanguage value : values()) {
            // Case-insensitive, so ZH-TW matches zh-tw; a null code matches nothing and yields
            // English.
            if(value.isoCode.equalsIgnoreCase(isoCode)) {
                // Uses the stored lowercase code, not the caller's spelling.
                return Language.getLanguage(value.isoCode);
            }
        }
        return Language.English; // default
    }
    
    /**
     * Maps the dongle value of a data language to
     * an appropriate <code>Language</code>.
     * @param dongleValue The data language as taken from the dongle
     * @return Data language as a <code>Language</code>.
     */
    public static Language mapDataLanguage(int dongleValue) {
        return getDataLanguage(dongleValue);
    }
    
    /**
     * Maps the ISO code of a data language to
     * an appropriate <code>Language</code>.
     * @param isoCode The ISO 639-1 code of the data language
     * @return Data language as a <code>Language</code>.
     */
    public static Language mapDataLanguage(String isoCode) {
        // Only codes listed here resolve; id, for example, returns English even though
        // ApplicationLanguage has it.
        return getDataLanguage(isoCode);
    }
}
