/*
 * Maps an integer dongle setting to the catalogue codes it unlocks, keeping declaration order.
 * Value 0 gives RV and Passenger, 1 gives RV, Passenger and Commercial, and 2 gives Commercial
 * alone.
 */
package au.com.obbetix.localsecurity.franchise.kia;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public enum KIACatalogueSupport {

	RV ("R/V", "RV", 0),
	PASSENGER ("Passenger", "Passenger", 0),
	ALL_CATALOGUE_R ("R/V", "RV", 1),
	ALL_CATALOGUE_P ("Passenger", "Passenger", 1),
	ALL_CATALOGUE_C ("Commercial", "Commercial", 1),
	COMMERCIAL ("Commercial", "Commercial", 2);
	
	private static Logger log = Logger.getLogger(KIACatalogueSupport.class);
	
	private String code;
	
	private int dongleValue;
	
	private String description;
	
	KIACatalogueSupport(String description, String code, int dongleValue) {
		this.code = code;
		this.dongleValue = dongleValue;
		this.description = description;
	}
	
	/**
	 * Unmatched values, such as 3 or -1, produce an empty list rather than null.
	 */
	public static List<String> mapCatalogueSupport(int dongleValue){
		List<String> catalogueSupport = new ArrayList<String>();
		for(KIACatalogueSupport value:values()){
			if(value.dongleValue == dongleValue){
				catalogueSupport.add(value.code);
			}
		}
		return catalogueSupport;
	}
	
}
