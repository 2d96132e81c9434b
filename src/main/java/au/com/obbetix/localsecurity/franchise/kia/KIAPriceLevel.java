/*
 * Turns a dongle's country and price-level number into LicensePriceLevel entries, letting
 * country-tagged constants override untagged ones. getPriceLevels sorts the constants with the
 * requested value into a country list and a fallback list. It returns the country list if that
 * list is non-empty, otherwise the fallback, and getPriceLevelList converts whichever is chosen.
 */
package au.com.obbetix.localsecurity.franchise.kia;

import au.com.obbetix.localsecurity.franchise.LicensePriceLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public enum KIAPriceLevel {

	NONE ("NONE", "0", 0),
	LEVEL_1 ("Level 1", "1", 1),
	LEVEL_2 ("Level 2", "2", 2),
	LIST ("List", "1", 1, "AU"),
	DEALER ("Dealer", "2", 2, "AU");
	
	private static Logger log = Logger.getLogger(KIAPriceLevel.class);
	
	private int value;
	
	/**
	 * Empty for constants that apply in any country. The varargs constructor gives a zero-length
	 * array rather than null, so the length checks below need no null test.
	 */
	private String[] country;
	
	private String description;
	
	private String securityLevel;
	
	KIAPriceLevel(String description, String securityLevel, int value, String... country) {
		this.value = value;
		this.country = country;
		this.description = description;
		this.securityLevel = securityLevel;
	}
	
	public static List<LicensePriceLevel> mapPriceLevels(String dongleCountry, int value){
		return getPriceLevels(dongleCountry, value);
	}
	
	private static List<LicensePriceLevel> getPriceLevels(String dongleCountry, int value){
		List<KIAPriceLevel> countryPriceLevels = new ArrayList<KIAPriceLevel>();
		List<KIAPriceLevel> noCountryPriceLevels = new ArrayList<KIAPriceLevel>();
		for(KIAPriceLevel priceLevel: KIAPriceLevel.values()){
			String[] countries = priceLevel.country;
			// Example: country "AU" with value 1 picks LIST here, so LEVEL_1 is dropped. "NZ" with
			// value 1 falls back to LEVEL_1. Value 0 gives NONE for any country, and value 5 gives
			// an empty list.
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
	
	private static List<LicensePriceLevel> getPriceLevelList(List<KIAPriceLevel> priceLevels){
		List<LicensePriceLevel> licensePriceLevelList = new ArrayList<LicensePriceLevel>();
		for(KIAPriceLevel pLevel:priceLevels){
			int lexiconId = -1;
			// Unlike the HYW mapping, levels produced here are flagged non-default, with lexicon
			// -1.
			boolean isDefault = false;
			licensePriceLevelList.add(new LicensePriceLevel(pLevel.description, pLevel.securityLevel, lexiconId, isDefault));
		}
		return licensePriceLevelList;
	}
}
