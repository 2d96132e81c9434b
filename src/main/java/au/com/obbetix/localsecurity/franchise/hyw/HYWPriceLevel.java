/*
 * Turns a dongle's country and price-level number into LicensePriceLevel entries, letting
 * country-tagged constants override untagged ones. getPriceLevels sorts the constants with the
 * requested value into a country list and a fallback list. It returns the country list if that
 * list is non-empty, otherwise the fallback, and getPriceLevelList converts whichever is chosen.
 */
package au.com.obbetix.localsecurity.franchise.hyw;

import au.com.obbetix.localsecurity.franchise.LicensePriceLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public enum HYWPriceLevel {

	NONE ("NONE", "0", 0),
	LEVEL_1 ("Level 1", "1", 1),
	LEVEL_2 ("Level 2", "2", 2),
	TRUCK ("Truck", "2", 2, "AU"),
	PASSENGER ("Passenger", "1", 1, "AU");
	
	private static Logger log = Logger.getLogger(HYWPriceLevel.class);
	
	private int value;
	
	/**
	 * Empty for constants that apply in any country. The varargs constructor leaves it as a
	 * zero-length array rather than null, so the length checks below need no null test.
	 */
	private String[] country;
	
	private String description;
	
	private String securityLevel;
	
	HYWPriceLevel(String description, String securityLevel, int value, String... country) {
		this.value = value;
		this.country = country;
		this.description = description;
		this.securityLevel = securityLevel;
	}
	
	public static List<LicensePriceLevel> mapPriceLevels(String dongleCountry, int value){
		return getPriceLevels(dongleCountry, value);
	}
	
	private static List<LicensePriceLevel> getPriceLevels(String dongleCountry, int value){
		List<HYWPriceLevel> countryPriceLevels = new ArrayList<HYWPriceLevel>();
		List<HYWPriceLevel> noCountryPriceLevels = new ArrayList<HYWPriceLevel>();
		for(HYWPriceLevel priceLevel: HYWPriceLevel.values()){
			String[] countries = priceLevel.country;
			// Example: country "AU" with value 2 picks TRUCK here, so LEVEL_2 is dropped. "NZ"
			// with value 2 matches nothing tagged and falls back to LEVEL_2. Value 0 gives NONE
			// for any country, and value 3 gives an empty list.
			if((countries.length > 0) && (isCountryValid(countries, dongleCountry)) && priceLevel.value==value){
				countryPriceLevels.add(priceLevel);
			}else if(countries.length == 0 && priceLevel.value==value){
				noCountryPriceLevels.add(priceLevel);
			}
		}
		if(countryPriceLevels.size() > 0){
			return getPriceLevelList(countryPriceLevels);
		}
		if(noCountryPriceLevels.size() > 0){
			return getPriceLevelList(noCountryPriceLevels);
		}
		
		return new ArrayList<LicensePriceLevel>();
	}
	
	/**
	 * A null country never matches. Otherwise each configured country is trimmed and compared
	 * ignoring case, so "au" matches "AU".
	 */
	private static boolean isCountryValid(String[] countries, String dongleCountry){
		boolean isValid = false;
		if(dongleCountry!= null && dongleCountry!=""){
			for(String country:countries){
				if(country.trim().equalsIgnoreCase(dongleCountry)){
					isValid = true;
					break;
				}
			}	
		}
		return isValid;
	}
	
	private static List<LicensePriceLevel> getPriceLevelList(List<HYWPriceLevel> priceLevels){
		List<LicensePriceLevel> licensePriceLevelList = new ArrayList<LicensePriceLevel>();
		for(HYWPriceLevel pLevel:priceLevels){
			// Every level produced here carries lexicon -1 and is flagged as default.
			int lexicon = -1;
			boolean isDefault = true;
			licensePriceLevelList.add(new LicensePriceLevel(pLevel.description, pLevel.securityLevel, lexicon, isDefault));
		}
		return licensePriceLevelList;
	}
}
