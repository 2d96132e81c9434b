/*
 * Maps numeric location values to Country objects. Each constant holds a display name, a
 * two-letter code and one or two numeric strings. getValue picks which string to parse for a given
 * LocalSecurityType. mapDealerLocation scans the constants in declaration order for the first
 * whose parsed value equals the given number, then resolves that constant's code through
 * Country.getCountry. For MAS and MICROGUARD, the 35 constants from AUSTRIA to VIET_NAM use
 * single-bit values (1, 2, 4, up to 2^34); other security types use small sequential indices, and
 * constants with only one value use it under both schemes.
 */
package au.com.obbetix.localsecurity.franchise;

import au.com.obbetix.globalization.Country;
import au.com.obbetix.localsecurity.LocalSecurityType;

import org.apache.log4j.Logger;

public enum DealerLocation {
    /**
     * NONE gives -1 under every security type, so mapDealerLocation(-1, ...) returns
     * Country.getCountry("NONE") from inside the loop rather than reaching the fallback at its
     * end.
     */
    NONE("NONE", "NONE", "-1", "-1"),
    /**
     * From here to VIET_NAM the second string is 2 raised to the first: AUSTRIA is index 0 and bit
     * 1, GERMANY is index 6 and bit 64. Under MAS a location is therefore one bit, not a
     * combination of bits.
     */
    AUSTRIA("AUSTRIA", "AT", "0", "1"),
    /**
     * BELGIUMF and BELGIUMFL, like the three SWITZERLAND constants, keep separate values but share
     * a code, so they map back to the same Country and the result cannot tell them apart.
     */
    BELGIUMF("BELGIUM", "BE", "1", "2"),
    BELGIUMFL("BELGIUM", "BE", "2", "4"),
    SWITZERLANDG("SWITZERLAND", "CH", "3", "8"),
    SWITZERLANDF("SWITZERLAND", "CH", "4", "16"),
    SWITZERLANDI("SWITZERLAND", "CH", "5", "32"),
    GERMANY("GERMANY", "DE", "6", "64"),
    DENMARK("DENMARK", "DK", "7", "128"),
    SPAIN("SPAIN", "ES", "8", "256"),
    UNITED_KINGDOM("UNITED KINGDOM", "GB", "9", "512"),
    ITALY("ITALY", "IT", "10", "1024"),
    IRELAND("IRELAND", "IE", "11", "2048"),
    NORWAY("NORWAY", "NO", "12", "4096"),
    NETHERLANDS("NETHERLANDS", "NL", "13", "8192"),
    PORTUGAL("PORTUGAL", "PT", "14", "16384"),
    SWEDEN("SWEDEN", "SE", "15", "32768"),
    FINLAND("FINLAND", "FI", "16", "65536"),
    FRANCE("FRANCE", "FR", "17", "131072"),
    GREECE("GREECE", "GR", "18", "262144"),
    HUNGARY("HUNGARY", "HU", "19", "524288"),
    JAPAN("JAPAN", "JP", "20", "1048576"),
    CZECH_REPUBLIC("CZECH REPUBLIC", "CZ", "21", "2097152"),
    POLAND("POLAND", "PL", "22", "4194304"),
    UNITED_STATES("UNITED STATES", "US", "23", "8388608"),
    CANADA("CANADA", "CA", "24", "16777216"),
    MEXICO("MEXICO", "MX", "25", "33554432"),
    WDMO("WDMO", "WD", "26", "67108864"),
    TURKEY("TURKEY", "TR", "27", "134217728"),
    INDIA("INDIA", "IN", "28", "268435456"),
    ICELAND("ICELAND", "IS", "29", "536870912"),
    NEW_ZEALAND("NEW ZEALAND", "NZ", "30", "1073741824"),
    /**
     * 2147483648 is one past Integer.MAX_VALUE, and later bits reach 17179869184 (2^34) at
     * VIET_NAM, which is why getValue parses to long; parsing these as int would throw
     * NumberFormatException.
     */
    AUSTRALIA("AUSTRALIA", "AU", "31", "2147483648"),
    TAIWAN_PROVINCE_OF_CHINA("TAIWAN", "TW", "32", "4294967296"),
    THAILAND("THAILAND", "TH", "33", "8589934592"),
    VIET_NAM("Vietnam", "VN","34", "17179869184"),
    /**
     * Constants from here on pass a single value starting at 10000, so getValue returns it for
     * every security type. The range 10000 to 10241 lies between the bits 8192 and 16384, so it
     * never equals a MAS bit value.
     */
    AFGHANISTAN("AFGHANISTAN", "AF", "10000"),
    ALBANIA("ALBANIA", "AL", "10001"),
    ALGERIA("ALGERIA", "DZ", "10002"),
    AMERICAN_SAMOA("AMERICAN SAMOA", "AS", "10003"),
    ANDORRA("ANDORRA", "AD", "10004"),
    ANGOLA("ANGOLA", "AO", "10005"),
    ANGUILLA("ANGUILLA", "AI", "10006"),
    ANTARCTICA("ANTARCTICA", "AQ", "10007"),
    ANTIGUA_AND_BARBUDA("ANTIGUA AND BARBUDA", "AG", "10008"),
    ARGENTINA("ARGENTINA", "AR", "10009"),
    ARMENIA("ARMENIA", "AM", "10010"),
    ARUBA("ARUBA", "AW", "10011"),
    AZERBAIJAN("AZERBAIJAN", "AZ", "10014"),
    BAHAMAS("BAHAMAS", "BS", "10015"),
    BAHRAIN("BAHRAIN", "BH", "10016"),
    BANGLADESH("BANGLADESH", "BD", "10017"),
    BARBADOS("BARBADOS", "BB", "10018"),
    BELARUS("BELARUS", "BY", "10019"),
    BELIZE("BELIZE", "BZ", "10021"),
    BENIN("BENIN", "BJ", "10022"),
    BERMUDA("BERMUDA", "BM", "10023"),
    BHUTAN("BHUTAN", "BT", "10024"),
    BOLIVIA("BOLIVIA", "BO", "10025"),
    BOSNIA_AND_HERZEGOVINA("BOSNIA AND HERZEGOVINA", "BA", "10026"),
    BOTSWANA("BOTSWANA", "BW", "10027"),
    BOUVET_ISLAND("BOUVET ISLAND", "BV", "10028"),
    BRAZIL("BRAZIL", "BR", "10029"),
    BRITISH_INDIAN_OCEAN_TERRITORY("BRITISH_INDIAN_OCEAN_TERRITORY", "IO", "10030"),
    BRUNEI_DARUSSALAM("BRUNEI DARUSSALAM", "BN", "10031"),
    BULGARIA("BULGARIA", "BG", "10032"),
    BURKINA_FASO("BURKINA FASO", "BF", "10033"),
    BURUNDI("BURUNDI", "BI", "10034"),
    CAMBODIA("CAMBODIA", "KH", "10035"),
    CAMEROON("CAMEROON", "CM", "10036"),
    CAPE_VERDE("CAPE VERDE", "CV", "10038"),
    CAYMAN_ISLANDS("CAYMAN ISLANDS", "KY", "10039"),
    CENTRAL_AFRICAN_REPUBLIC("CENTRAL AFRICAN REPUBLIC", "CF", "10040"),
    CHAD("CHAD", "TD", "10041"),
    CHILE("CHILE", "CL", "10042"),
    CHINA("CHINA", "CN", "10043"),
    CHRISTMAS_ISLAND("CHRISTMAS ISLAND", "CX", "10044"),
    COCOS_KEELING_ISLANDS("COCOS KEELING ISLANDS", "CC", "10045"),
    COLOMBIA("COLOMBIA", "CO", "10046"),
    COMOROS("COMOROS", "KM", "10047"),
    CONGO("CONGO", "CG", "10048"),
    CONGO_THE_DEMOCRATIC_REPUBLIC_OF_THE("CONGO DEMOCRATIC REPUBLIC", "CD", "10049"),
    COOK_ISLANDS("COOK ISLANDS", "CK", "10050"),
    COSTA_RICA("COSTA RICA", "CR", "10051"),
    COTE_D_IVOIRE("COTE D'IVOIRE", "CI", "10052"),
    CROATIA("CROATIA", "HR", "10053"),
    CUBA("CUBA", "CU", "10054"),
    CYPRUS("CYPRUS", "CY", "10055"),
    DJIBOUTI("DJIBOUTI", "DJ", "10058"),
    DOMINICA("DOMINICA", "DM", "10059"),
    DOMINICAN_REPUBLIC("DOMINICAN REPUBLIC", "DO", "10060"),
    EAST_TIMOR("EAST TIMOR", "TP", "10061"),
    ECUADOR("ECUADOR", "EC", "10062"),
    EGYPT("EGYPT", "EG", "10063"),
    EL_SALVADOR("EL SALVADOR", "SV", "10064"),
    EQUATORIAL_GUINEA("EQUATORIAL GUINEA", "GQ", "10065"),
    ERITREA("ERITREA", "ER", "10066"),
    ESTONIA("ESTONIA", "EE", "10067"),
    ETHIOPIA("ETHIOPIA", "ET", "10068"),
    FALKLAND_ISLANDS_MALVINAS("FALKLAND ISLANDS (MALVINAS)", "FK", "10069"),
    FAROE_ISLANDS("FAROE ISLANDS", "FO", "10070"),
    FIJI("FIJI", "FJ", "10071"),
    FRENCH_GUIANA("FRENCH GUIANA", "GF", "10074"),
    FRENCH_POLYNESIA("FRENCH POLYNESIA", "PF", "10075"),
    FRENCH_SOUTHERN_TERRITORIES("FRENCH SOUTHERN TERRITORIES", "TF", "10076"),
    GABON("GABON", "GA", "10077"),
    GAMBIA("GAMBIA", "GM", "10078"),
    GEORGIA("GEORGIA", "GE", "10079"),
    GHANA("GHANA", "GH", "10081"),
    GIBRALTAR("GIBRALTAR", "GI", "10082"),
    GREENLAND("GREENLAND", "GL", "10085"),
    GRENADA("GRENADA", "GD", "10086"),
    GUADELOUPE("GUADELOUPE", "GP", "10087"),
    GUAM("GUAM", "GU", "10088"),
    GUATEMALA("GUATEMALA", "GT", "10089"),
    GUINEA("GUINEA", "GN", "10090"),
    GUINEA_BISSAU("GUINEA BISSAU", "GW", "10091"),
    GUYANA("GUYANA", "GY", "10092"),
    HAITI("HAITI", "HT", "10093"),
    HEARD_ISLAND_AND_MCDONALD_ISLANDS("HEARD ISLAND AND MCDONALD ISLANDS", "HM", "10094"),
    HONDURAS("HONDURAS", "HN", "10095"),
    HONG_KONG("HONG KONG", "HK", "10096"),
    INDONESIA("INDONESIA", "ID", "10100"),
    IRAN_ISLAMIC_REPUBLIC_OF("IRAN", "IR", "10101"),
    IRAQ("IRAQ", "IQ", "10102"),
    ISRAEL("ISRAEL", "IL", "10104"),
    JAMAICA("JAMAICA", "JM", "10106"),
    JORDAN("JORDAN", "JO", "10108"),
    KAZAKHSTAN("KAZAKHSTAN", "KZ", "10109"),
    KENYA("KENYA", "KE", "10110"),
    KIRIBATI("KIRIBATI", "KI", "10111"),
    KOREA_DEMOCRATIC_PEOPLES_REPUBLIC_OF("NORTH KOREA", "KP", "10112"),
    KOREA_REPUBLIC_OF("SOUTH KOREA", "KR", "10113"),
    KUWAIT("KUWAIT", "KW", "10114"),
    KYRGYZSTAN("KYRGYZSTAN", "KG", "10115"),
    LAO_PEOPLES_DEMOCRATIC_REPUBLIC("LAOS", "LA", "10116"),
    LATVIA("LATVIA", "LV", "10117"),
    LEBANON("LEBANON", "LB", "10118"),
    LESOTHO("LESOTHO", "LS", "10119"),
    LIBERIA("LIBERIA", "LR", "10120"),
    LIBYAN_ARAB_JAMAHIRIYA("LIBYN", "LY", "10121"),
    LIECHTENSTEIN("LIECHTENSTEIN", "LI", "10122"),
    LITHUANIA("LITHUANIA", "LT", "10123"),
    LUXEMBOURG("LUXEMBOURG", "LU", "10124"),
    MACAO("MACAO", "MO", "10125"),
    MACEDONIA_THE_FORMER_YUGOSLAV_REPUBLIC_OF("Macedonia", "MK", "10126"),
    MADAGASCAR("MADAGASCAR", "MG", "10127"),
    MALAWI("MALAWI", "MW", "10128"),
    MALAYSIA("MALAYSIA", "MY", "10129"),
    MALDIVES("MALDIVES", "MV", "10130"),
    MALI("MALI", "ML", "10131"),
    MALTA("MALTA", "MT", "10132"),
    MARSHALL_ISLANDS("MARSHALL ISLANDS", "MH", "10133"),
    MARTINIQUE("MARTINIQUE", "MQ", "10134"),
    MAURITANIA("MAURITANIA", "MR", "10135"),
    MAURITIUS("MAURITIUS", "MU", "10136"),
    MAYOTTE("MAYOTTE", "YT", "10137"),
    MICRONESIA_FEDERATED_STATES_OF("MICRONESIA", "FM", "10139"),
    MOLDOVA_REPUBLIC_OF("MOLDOVA", "MD", "10140"),
    MONACO("MONACO", "MC", "10141"),
    MONGOLIA("MONGOLIA", "MN", "10142"),
    MONTSERRAT("MONTSERRAT", "MS", "10143"),
    MOROCCO("MOROCCO", "MA", "10144"),
    MOZAMBIQUE("MOZAMBIQUE", "MZ", "10145"),
    MYANMAR("MYANMAR", "MM", "10146"),
    NAMIBIA("NAMIBIA", "NA", "10147"),
    NAURU("NAURU", "NR", "10148"),
    NEPAL("NEPAL", "NP", "10149"),
    NETHERLANDS_ANTILLES("NETHERLANDS ANTILLES", "AN", "10151"),
    NEW_CALEDONIA("NEW CALEDONIA", "NC", "10152"),
    NICARAGUA("NICARAGUA", "NI", "10154"),
    NIGER("NIGER", "NE", "10155"),
    NIGERIA("NIGERIA", "NG", "10156"),
    NIUE("NIUE", "NU", "10157"),
    NORFOLK_ISLAND("NORFOLK ISLAND", "NF", "10158"),
    NORTHERN_MARIANA_ISLANDS("NORTHERN MARIANA ISLANDS", "MP", "10159"),
    OMAN("OMAN", "OM", "10161"),
    PAKISTAN("PAKISTAN", "PK", "10162"),
    PALAU("PALAU", "PW", "10163"),
    PALESTINIAN_TERRITORY_OCCUPIED("PALESTINIAN TERRITORY", "PS", "10164"),
    PANAMA("PANAMA", "PA", "10165"),
    PAPUA_NEW_GUINEA("PAPUA NEW GUINEA", "PG", "10166"),
    PARAGUAY("PARAGUAY", "PY", "10167"),
    PERU("PERU", "PE", "10168"),
    PHILIPPINES("PHILIPPINES", "PH", "10169"),
    PITCAIRN("PITCAIRN", "PN", "10170"),
    PUERTO_RICO("PUERTO RICO", "PR", "10173"),
    QATAR("QATAR", "QA", "10174"),
    REUNION("REUNION", "RE", "10175"),
    ROMANIA("ROMANIA", "RO", "10176"),
    RUSSIAN_FEDERATION("RUSSIAN FEDERATION", "RU", "10177"),
    RWANDA("RWANDA", "RW", "10178"),
    SAINT_HELENA("SAINT HELENA", "SH", "10179"),
    SAINT_KITTS_AND_NEVIS("SAINT KITTS AND NEVIS", "KN", "10180"),
    SAINT_LUCIA("SAINT LUCIA", "LC", "10181"),
    SAINT_PIERRE_AND_MIQUELON("SAINT PIERRE AND MIQUELON", "PM", "10182"),
    SAINT_VINCENT_AND_THE_GRENADINES("SAINT VINCENT AND THE GRENADINES", "VC", "10183"),
    SAMOA("SAMOA", "WS", "10184"),
    SAN_MARINO("SAN MARINO", "SM", "10185"),
    SAO_TOME_AND_PRINCIPE("SAO TOME AND PRINCIPE", "ST", "10186"),
    SAUDI_ARABIA("SAUDI ARABIA", "SA", "10187"),
    SENEGAL("SENEGAL", "SN", "10188"),
    SEYCHELLES("SEYCHELLES", "SC", "10189"),
    SIERRA_LEONE("SIERRA LEONE", "SL", "10190"),
    SINGAPORE("SINGAPORE", "SG", "10191"),
    SLOVAKIA("SLOVAKIA", "SK", "10192"),
    SLOVENIA("SLOVENIA", "SI", "10193"),
    SOLOMON_ISLANDS("SOLOMON ISLANDS", "SB", "10194"),
    SOMALIA("SOMALIA", "SO", "10195"),
    SOUTH_AFRICA("SOUTH AFRICA", "ZA", "10196"),
    SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS("SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS", "GS", "10197"),
    SRI_LANKA("SRI LANKA", "LK", "10199"),
    SUDAN("SUDAN", "SD", "10200"),
    SURINAME("SURINAME", "SR", "10201"),
    SVALBARD_AND_JAN_MAYEN("SVALBARD AND JAN MAYEN", "SJ", "10202"),
    SWAZILAND("SWAZILAND", "SZ", "10203"),
    SYRIAN_ARAB_REPUBLIC("SYRIA", "SY", "10206"),
    TAJIKISTAN("TAJIKISTAN", "TJ", "10208"),
    TANZANIA_UNITED_REPUBLIC_OF("TANZANIA", "TZ", "10209"),
    TOGO("TOGO", "TG", "10211"),
    TOKELAU("TOKELAU", "TK", "10212"),
    TONGA("TONGA", "TO", "10213"),
    TRINIDAD_AND_TOBAGO("TRINIDAD AND TOBAGO", "TT", "10214"),
    TUNISIA("TUNISIA", "TN", "10215"),
    TURKMENISTAN("TURKMENISTAN", "TM", "10217"),
    TURKS_AND_CAICOS_ISLANDS("TURKS AND CAICOS ISLANDS", "TC", "10218"),
    TUVALU("TUVALU", "TV", "10219"),
    UGANDA("UGANDA", "UG", "10220"),
    UKRAINE("UKRAINE", "UA", "10221"),
    UNITED_ARAB_EMIRATES("UNITED ARAB EMIRATES", "AE", "10222"),
    UNITED_STATES_MINOR_OUTLYING_ISLANDS("UNITED STATES MINOR OUTLYING ISLANDS", "UM", "10224"),
    URUGUAY("URUGUAY", "UY", "10225"),
    UZBEKISTAN("UZBEKISTAN", "UZ", "10226"),
    VANUATU("VANUATU", "VU", "10227"),
    VENEZUELA("VENEZUELA", "VE", "10228"),
    VIRGIN_ISLANDS_BRITISH("VIRGIN ISLANDS (BRITISH)", "VG", "10230"),
    VIRGIN_ISLANDS_US("VIRGIN ISLANDS (U.S.)", "VI", "10231"),
    WALLIS_AND_FUTUNA("WALLIS AND FUTUNA", "WF", "10232"),
    WESTERN_SAHARA("WESTERN SAHARA", "EH", "10233"),
    YEMEN("YEMEN", "YE", "10234"),
    SERBIA("SERBIA", "RS", "10235"),
    ZAMBIA("ZAMBIA", "ZM", "10236"),
    ZIMBABWE("ZIMBABWE", "ZW", "10237"),
    CANARY_ISLANDS("CANARY ISLANDS", "IC", "10239"),
    /**
     * JAPAN_MITSUI shares code JP with JAPAN but has its own value 10240, so 20 (or 1048576 under
     * MAS) and 10240 both resolve to the same Country.
     */
    JAPAN_MITSUI("JAPAN", "JP", "10240"),
    MONTENEGRO("MONTENEGRO", "ME", "10241");

    private static Logger log = Logger.getLogger(DealerLocation.class);
    /**
     * One or two numeric strings per constant: index 0 is the value for most security types, and
     * index 1, where present, is the value for MAS and MICROGUARD. They are parsed again on every
     * getValue call.
     */
    private String[] values;
    /**
     * Code passed to Country.getCountry by mapDealerLocation; it is not unique across constants,
     * since BE, CH and JP each appear more than once.
     */
    private String code;
    private String description;

    /**
     * The varargs must hold at least one parsable number. With zero values every getValue call
     * reads values[0] and throws ArrayIndexOutOfBoundsException, and a non-numeric string throws
     * NumberFormatException.
     */
    DealerLocation(String description, String code, String...values ) {
        this.code = code;
        this.values = values;
        this.description = description;
    }

    /**
     * Chooses the number for this location under the given security type; for example SPAIN yields
     * 8 for most types and 256 for MAS or MICROGUARD. A null securityType makes the switch throw
     * NullPointerException.
     */
    public long getValue(LocalSecurityType securityType){
          switch (securityType){
              case MAS:
              case MICROGUARD:
              // Constants with a single value fall back to it, so AFGHANISTAN gives 10000 for MAS
              // as well.
              if(values.length > 1)
                  return Long.parseLong(values[1]);
              else
                  return Long.parseLong(values[0]);
              // Every other LocalSecurityType uses the first value, which is the sequential index
              // for the AUSTRIA to VIET_NAM block.
              default:
                  return Long.parseLong(values[0]);
          }

    }
    /**
     * Example: (512, MAS) matches UNITED_KINGDOM and returns Country.getCountry("GB"), and (9, any
     * type on the default branch) matches the same constant. The comparison is exact, so under MAS
     * a value with two bits set, such as 3, matches nothing.
     */
    public static Country mapDealerLocation(long dongleValue, LocalSecurityType securityType){
        // The first match in declaration order wins. Within each scheme the listed numbers do not
        // repeat, so order only decides which of several constants sharing a code is reported, and
        // the Country is the same either way.
        for(DealerLocation value:DealerLocation.values()){
            if(value.getValue(securityType) == dongleValue) return Country.getCountry(value.code);
        }
        //should not reach here
        return Country.NONE;
    }
}
