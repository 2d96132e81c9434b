/*
 * Checks the static mapping functions that turn licence numbers and letters into countries, price
 * levels, regions, catalogue and vehicle lists, dealer types and languages. Each test passes
 * sample inputs straight to a mapping method and compares the result, so no state passes between
 * tests. Two helpers first reduce lists of objects to their codes or descriptions, so the results
 * can be compared in order with plain string lists from List.of.
 */
package au.com.obbetix.localsecurity.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;
import au.com.obbetix.globalization.Country;
import au.com.obbetix.globalization.Language;
import au.com.obbetix.localsecurity.LocalSecurityType;
import au.com.obbetix.localsecurity.franchise.hyw.HYWCatalogueSupport;
import au.com.obbetix.localsecurity.franchise.hyw.HYWPriceLevel;
import au.com.obbetix.localsecurity.franchise.hyw.HYWRegion;
import au.com.obbetix.localsecurity.franchise.hyw.HYWVehicleSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIACatalogueSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIAPriceLevel;
import au.com.obbetix.localsecurity.franchise.kia.KIARegion;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FranchiseMappingTest {

    /**
     * Keeps the order of the pairs, so the assertions also check the order in which regions come
     * back.
     */
    private static List<String> codes(List<CodeDescriptionPair> pairs) {
        List<String> codes = new ArrayList<String>();
        for (CodeDescriptionPair pair : pairs) {
            codes.add(pair.getCode());
        }
        return codes;
    }

    /**
     * Keeps the order of the levels; no levels give an empty list, which is what the no-match case
     * compares against.
     */
    private static List<String> descriptions(List<LicensePriceLevel> levels) {
        List<String> descriptions = new ArrayList<String>();
        for (LicensePriceLevel level : levels) {
            descriptions.add(level.getDescription());
        }
        return descriptions;
    }

    @Test
    public void dealerLocationsAreBitsUnderMASAndIndexesUnderHASP() {
        // assertSame holds because Country keeps one instance per upper-cased code. Under MAS, 512
        // is 2^9 and 2147483648 is 2^31, one past the int maximum, so it needs the long literal.
        assertSame(Country.getCountry("GB"), DealerLocation.mapDealerLocation(512, LocalSecurityType.MAS));
        assertSame(Country.getCountry("AU"), DealerLocation.mapDealerLocation(2147483648L, LocalSecurityType.MAS));
        // The same input 3 gives NONE under MAS but a country under HASP on the next line, so the
        // meaning of a number depends on the security type.
        assertSame(Country.NONE, DealerLocation.mapDealerLocation(3, LocalSecurityType.MAS));
        assertSame(Country.getCountry("CH"), DealerLocation.mapDealerLocation(3, LocalSecurityType.HASP));
        assertSame(Country.getCountry("AF"), DealerLocation.mapDealerLocation(10000, LocalSecurityType.MICROGUARD));
        assertSame(Country.getCountry("AG"), DealerLocation.mapDealerLocation(10008, LocalSecurityType.HASP));
        // Under HASP, 10008 maps to a country while 99999 gives NONE, so an unmatched number comes
        // back as NONE rather than null or an exception.
        assertSame(Country.NONE, DealerLocation.mapDealerLocation(99999, LocalSecurityType.HASP));
    }

    @Test
    public void priceLevelsPreferTheirCountry() {
        // Lower-case "au" still finds the country's own name for level 2, while NZ gets the
        // generic "Level 2" and level 3 for AU gives an empty list.
        assertEquals(List.of("Truck"), descriptions(HYWPriceLevel.mapPriceLevels("au", 2)));
        assertEquals(List.of("Level 2"), descriptions(HYWPriceLevel.mapPriceLevels("NZ", 2)));
        assertEquals(List.of(), descriptions(HYWPriceLevel.mapPriceLevels("AU", 3)));
        assertEquals(List.of("List"), descriptions(KIAPriceLevel.mapPriceLevels("AU", 1)));
        // A null country is accepted and gives the generic description.
        assertEquals(List.of("Level 1"), descriptions(KIAPriceLevel.mapPriceLevels(null, 1)));
    }

    @Test
    public void regionsComeFromBitsOrAllFor999() {
        // 999 returns every HYW region, eleven in all, in this fixed order.
        assertEquals(List.of("AUS", "EUR", "GEN", "MES", "HAC", "HMA", "HMT", "HMI", "HMJ", "CHN", "CIS"), codes(HYWRegion.mapDataSupport(999)));
        // 5 is 1 + 4 and gives two regions.
        assertEquals(List.of("AUS", "GEN"), codes(HYWRegion.mapDataSupport(5)));
        // 516 is 512 + 4 and still gives only GEN, so the 512 bit adds no region here.
        List<CodeDescriptionPair> general = HYWRegion.mapDataSupport(516);
        assertEquals(List.of("GEN"), codes(general));
        assertEquals("General Passenger", general.get(0).getDescription());
        assertEquals(List.of("AUS", "EUR"), codes(KIARegion.mapDataSupport(3)));
        // The two bits 128 and 256 together give only one region, CIS.
        assertEquals(List.of("CIS"), codes(KIARegion.mapDataSupport(128 + 256)));
        // For KIA, 999 is checked by count only: eight regions.
        assertEquals(8, KIARegion.mapDataSupport(999).size());
    }

    @Test
    public void catalogueAndVehicleSupportLists() {
        // These methods return plain string lists, so no helper is needed; on the last line, 7
        // gives an empty vehicle list.
        assertEquals(List.of("RV", "Passenger", "Special", "Commercial"), HYWCatalogueSupport.mapCatalogueSupport(1));
        assertEquals(List.of("Commercial"), KIACatalogueSupport.mapCatalogueSupport(2));
        assertEquals(List.of("HYUNDAI", "GALLOPER"), HYWVehicleSupport.mapVehicleSupport(1));
        assertEquals(List.of(), HYWVehicleSupport.mapVehicleSupport(7));
    }

    @Test
    public void dealerTypesByNumberAndByLetter() {
        // There are numeric and letter overloads. The letter form accepts lower case, as "f"
        // shows.
        assertSame(DealerType.DISTRIBUTOR, DealerType.mapDealerType(4));
        assertSame(DealerType.DEALER, DealerType.mapDealerType(3));
        assertSame(DealerType.INTERNAL, DealerType.mapDealerType("f"));
        assertSame(DealerType.DEALER, DealerType.mapDealerType("M"));
    }

    @Test
    public void languagesFallBackToEnglish() {
        assertSame(Language.getLanguage("de"), ApplicationLanguage.mapApplicationLanguage(2));
        assertSame(Language.getLanguage("nl-be"), ApplicationLanguage.mapApplicationLanguage(10));
        assertSame(Language.getLanguage("fr"), DataLanguage.mapDataLanguage(2));
        // "ZH-TW" matches because Language lower-cases its codes, so this is the same instance as
        // "zh-tw".
        assertSame(Language.getLanguage("zh-tw"), DataLanguage.mapDataLanguage("ZH-TW"));
        // The unmatched numbers 27 and 24 and the unmatched code "id" all fall back to the shared
        // English instance rather than null.
        assertSame(Language.English, ApplicationLanguage.mapApplicationLanguage(27));
        assertSame(Language.English, DataLanguage.mapDataLanguage(24));
        assertSame(Language.English, DataLanguage.mapDataLanguage("id"));
    }
}
