/*
 * Decodes a dongle's region bitmask into CodeDescriptionPair entries. Bit i selects the constant
 * whose value is i, which getRegion finds by a linear scan, and 999 selects values 0 to 7 instead.
 * The set of seen codes drops repeated codes, but the codes for values 0 to 7 are all distinct, so
 * no region is dropped.
 */
package au.com.obbetix.localsecurity.franchise.kia;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public enum KIARegion {
	NONE 		("NONE", 		"NONE", -1, -1), 
	AUSTRALIA 	("Australia", 	"AUS", 2353, 0),
	EUROPE 		("Europe",		"EUR", 5848, 1), 
	GENERAL 	("General", 	"GEN", 2203, 2), 
	MIDDLE_EAST ("Middle East", "MES", 3563, 3),
	CANADA 		("Canada", 		"CAN", 2136, 4),
	USA 		("USA", 		"USA", 2135, 5), 
	CHINA	 	("China", 		"CHN", 3737, 6),
	RUSSIA 		("Russia", 		"CIS", 5343, 7);
	
	private static Logger log = Logger.getLogger(KIARegion.class);
	
	/**
	 * Bit position in the dongle mask, from 0 to 7. NONE uses -1, so no bit ever reaches it.
	 */
	private int value;
	
	private String code;
	
	private String description;
	
	private int lexiconId;
	
	KIARegion(String description, String code, int lexiconId, int value) {
		this.code = code;
		this.value = value;
		this.lexiconId = lexiconId;
		this.description = description;
	}
	
	private static KIARegion getRegion(int regionValue){
		log.debug(regionValue);
		for(KIARegion kiaRegion:KIARegion.values()){
			if(kiaRegion.value== regionValue){
				return kiaRegion;
			}
		}
		return NONE;
	}
	
	public static List<CodeDescriptionPair> mapDataSupport(int dSupport){
		List<CodeDescriptionPair> dataSupport = new ArrayList<CodeDescriptionPair>();
		Set<String> uniqueRegionCodes = new HashSet<String>();
		// 999 must be matched before bit decoding, because within the low eight bits it would set
		// only bits 0-2 and 5-7, which skips Middle East and Canada.
		switch(dSupport){
			// 999 means every region is supported
			case 999:
				// Yields all eight regions, from Australia to Russia, in value order.
				for(int i=0;i<8;i++){
					KIARegion region = getRegion(i);
					if(!uniqueRegionCodes.contains(region.code)){
						uniqueRegionCodes.add(region.code);
						dataSupport.add(new CodeDescriptionPair(region.code, region.description, region.lexiconId));
					}
				}
				break;
			default:
				for(int i=0; i< 8; i++){
					int temp = (int) Math.pow(2, i);
					// Example: 9 sets bits 0 and 3, giving Australia then Middle East. Bits 8 and
					// above are ignored, so 256 gives an empty list.
					if((temp & dSupport) == temp){
						KIARegion region = getRegion(i);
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
	 * Matches ignoring case, in declaration order. A null or unknown code gives NONE.
	 */
	public static KIARegion getRegionByCode(String code){
		for(KIARegion region: KIARegion.values()){
			if(region.code.equalsIgnoreCase(code)){
				return region;					
			}
		}
		return KIARegion.NONE;
	}

	public int getValue() {
		return value;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public int getLexiconId() {
		return lexiconId;
	}
	
}
