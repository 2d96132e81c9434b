/*
 * Decodes a dongle's region bitmask into CodeDescriptionPair entries. Bit i selects the constant
 * whose value is i, which getRegion finds by a linear scan, and 999 instead selects values 0 to
 * 12. Passenger and commercial variants share the GEN and MES codes, so a set of seen codes keeps
 * only the first, lower-valued one.
 */
package au.com.obbetix.localsecurity.franchise.hyw;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public enum HYWRegion {

	NONE 				("NONE", 		"NONE", -1, -1), 
	AUSTRALIA 			("Australia", 	"AUS", 2353, 0), 
	EUROPE 				("Europe", 		"EUR", 5848, 1), 
	GENERAL_PASSENGER 	("General Passenger", 	"GEN", 2203, 2), 
	GENERAL_COMMERICAL 	("General Commerical", 	"GEN", 2203, 9), 
	MIDDLE_EAST_PASSENGER ("Middle East Passenger",	"MES", 3563, 3), 
	MIDDLE_EAST_COMMERICAL ("Middle East Commerical",	"MES", 3563, 10), 
	CANADA 				("Canada", 		"HAC", 2136, 4), 
	USA 				("USA", 		"HMA", 2135, 5), 
	TURKEY 				("Turkey", 		"HMT", 2356, 6), 
	INDIA 				("India", 		"HMI", 2620, 7), 
	JAPAN 				("Japan", 		"HMJ", 2355, 8), 
	CHINA 				("China", 		"CHN", 3737, 11), 
	RUSSIA 				("Russia", 		"CIS", 5343, 12);
	
	private static Logger log = Logger.getLogger(HYWRegion.class);
	
	/**
	 * Bit position in the dongle mask, from 0 to 12. NONE uses -1, so no bit ever reaches it.
	 */
	private int value;
	
	private String code;
	
	private String description;
	
	private int lexiconId;
	
	HYWRegion(String description, String code, int lexiconId, int value) {
		this.code = code;
		this.value = value;
		this.description = description;
		this.lexiconId = lexiconId;
	}
	
	/**
	 * Falls back to NONE for unknown values, although every i from 0 to 12 used below has a
	 * constant.
	 */
	private static HYWRegion getRegion(int regionValue){
		log.debug(regionValue);
		for(HYWRegion hywRegion:HYWRegion.values()){
			if(hywRegion.value == regionValue){
				return hywRegion;
			}
		}
		return NONE;
	}
	
	public static List<CodeDescriptionPair> mapDataSupport(int dSupport){
		List<CodeDescriptionPair> dataSupport = new ArrayList<CodeDescriptionPair>();
		Set<String> uniqueRegionCodes = new HashSet<String>();
		// 999 must be matched before bit decoding, because read as a mask it would set only bits
		// 0-2 and 5-9.
		switch(dSupport){
			// 999 means every region is supported
			case 999:
				// Yields 11 pairs, since values 9 and 10 repeat the codes already added for values
				// 2 and 3.
				for(int i=0; i< 13; i++){
					HYWRegion region = getRegion(i);
					if(!uniqueRegionCodes.contains(region.code)){
						uniqueRegionCodes.add(region.code);
						dataSupport.add(new CodeDescriptionPair(region.code, region.description, region.lexiconId));
					}
				}
				break;
			default:
				for(int i=0; i< 13; i++){
					int temp = (int) Math.pow(2, i);
					// Example: 516 sets bits 2 and 9, which are both GEN, so only one General
					// Passenger pair results. Bits 13 and above are ignored.
					if((temp & dSupport) == temp){
						HYWRegion region = getRegion(i);
						if(!uniqueRegionCodes.contains(region.code)){
							uniqueRegionCodes.add(region.code);
							dataSupport.add(new CodeDescriptionPair(region.code, region.description, region.lexiconId));
						}
					}
				}
				break;
		}
		return dataSupport;
	}

	/**
	 * Matches ignoring case, in declaration order, so "GEN" returns GENERAL_PASSENGER and "MES"
	 * returns MIDDLE_EAST_PASSENGER. A null or unknown code gives NONE.
	 */
	public static HYWRegion getRegionByCode(String code){
		for(HYWRegion region: HYWRegion.values()){
			if(region.code.equalsIgnoreCase(code)){
				return region;					
			}
		}
		return HYWRegion.NONE;
	}

	public int getLexiconId() {
		return lexiconId;
	}

	public String getDescription() {
		return description;
	}
	
	public String getCode(){
		return code;
	}
	
}
