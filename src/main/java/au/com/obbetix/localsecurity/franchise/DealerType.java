/*
 * Maps dealer category numbers, given either as an int or as an older one-letter string, to
 * DealerType constants, and falls back to DEALER when nothing matches.
 */
package au.com.obbetix.localsecurity.franchise;

public enum DealerType {
	DEALER("Main Dealer", "Dealer", "M", 0),
	SUB_DEALER("Sub Dealer" , "Dealer", "S", 1),
	INTERNAL("Franchise Internal" , "Internal", "F", 2),
	DISTRIBUTOR("Distributor" , "Distributor", "C", 4),
	INFOMEDIA("Sample Vendor" , "Dealer", "I", 5),
	CAPTIVE_EXPORT("Captive Export","Dealer", "M", 6),
	NON_FORD_USER("Non-Franchise User" , "Dealer","M", 9);
	
	private String code;
	private String description;
	private String oldDongleValue;
	private int currentDongleValue;
	
	DealerType(String description, String code,String oldDongleVal, int dongleValue){
		this.code = code;
		this.description = description;	
		this.oldDongleValue = oldDongleVal;
		this.currentDongleValue = dongleValue;
	}
	
	/**
	 * Returns the group name ("Dealer", "Internal" or "Distributor"), which several constants
	 * share.
	 */
	public String getCode(){
		return code;
	}
	
	/**
	 * Numbers with no constant, such as 3, 7 or 8, fall through to DEALER.
	 */
	public static DealerType mapDealerType(int dongleValue){
		for(DealerType value:DealerType.values()){
			if(value.currentDongleValue == dongleValue) return value;
		}
		//should never reach here.
		return DEALER;
		
	}

	/**
	 * The match ignores case. "M" belongs to three constants, so "M" or "m" always returns DEALER,
	 * the first declared, and a null argument matches nothing and also yields DEALER.
	 */
	public static DealerType mapDealerType(String dongleValue){
		for(DealerType value:DealerType.values()){
			if(value.oldDongleValue.equalsIgnoreCase(dongleValue)) return value;
		}
		//should never reach here.
		return DEALER;
	}
}
