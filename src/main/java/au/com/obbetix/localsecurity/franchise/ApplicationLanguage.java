package au.com.obbetix.localsecurity.franchise;

import au.com.obbetix.globalization.Language;

import org.apache.log4j.Logger;

/**
 * The <code>ApplicationLanguage</code> enumeration maps the dongle
 * representation of application languages to a <code>Language</code>.
 * This is done using an ISO 639 code.
 */
public enum ApplicationLanguage {

    /* Each application language has an assigned ISO 639-1 code and the
     * value from the dongle. */

    ENGLISH          ("en",    1 ),
    /**
     * Dongle values run 1 to 26 without gaps and must stay unique, since lookup returns the first
     * match.
     */
    GERMAN           ("de",    2 ),
    FRENCH           ("fr",    3 ),
    SPANISH          ("es",    4 ),
    ITALIAN          ("it",    5 ),
    NORWEGIAN        ("no",    6 ),
    FINNISH          ("fi",    7 ),
    DUTCH            ("nl",    8 ),
    GREEK            ("el",    9 ),
    /**
     * Flemish maps to the region code nl-be, not a plain ISO 639-1 code; resolving it is left to
     * Language.getLanguage.
     */
    FLEMISH          ("nl-be", 10),
    HUNGARIAN        ("hu",    11),
    PORTUGUESE       ("pt",    12),
    DANISH           ("da",    13),
    SWEDISH          ("sv",    14),
    RUSSIAN          ("ru",    15),
    CZECH            ("cs",    16),
    POLISH           ("pl",    17),
    JAPANESE         ("ja",    18),
    TURKISH          ("tr",    19),
    CHINESE_TRADITIONAL ("zh-tw", 20),
    THAI             ("th",    21),
    VIETNAMESE       ("vi",    22),
    CHINESE_SIMPLIFIED ("zh-cn", 23),
    INDONESIAN       ("id",    24),
    KOREAN           ("ko",    25),
    ROMANIAN		 ("ro",    26);

    /** Logger for this enumeration */
    private static Logger log = Logger.getLogger(ApplicationLanguage.class);

    /** The ISO 639 code for the application language */
    private String isoCode;

    /** The dongle value for the application language */
    private int dongleValue;

    /** Constructor for ApplicationLanguage enumeration members
     * 
     * @param isoCode Local ISO 639 code for the language
     * @param dongleValue Dongle value for the language
     */
    ApplicationLanguage(String isoCode, int dongleValue) {
        this.isoCode = isoCode;
        this.dongleValue = dongleValue;
    }

    /** Attempt to determine the appropriate application language. If the value
     * cannot be mapped to a {@link Language} then English is assumed.
     * 
     * @param dongleValue The dongle value that should map to an application 
     * language.
     * @return The associated application language
     */
    private static Language getAppLanguage(int dongleValue) {
        // Logs every lookup at debug level, including unmapped values.
        log.debug(dongleValue);
        // Linear scan in declaration order over a fresh copy of the members; with 26 entries this
        // stays cheap.
        for(ApplicationLanguage value : values()) {
            if(value.dongleValue == dongleValue) {
                // Resolves by ISO code, so dongle value 10 yields the Language for nl-be.
                return Language.getLanguage(value.isoCode);
            }
        }
        /* If the dongle value cannot be mapped to a language, default to
         * English. */
        return Language.English;
    }

    /** Static method for retrieving a language from an integer.
     * 
     * @param dongleValue The dongle value that should map to an application 
     * language.
     * @return The associated application language
     */
    public static Language mapApplicationLanguage(int dongleValue) {
        // Any unknown value, such as 0 or 27, returns English rather than failing.
        return getAppLanguage(dongleValue);
    }
}
