/*
 * Lists the vehicle makes enabled by a dongle vehicle setting. It collects the descriptions of
 * constants whose dongle value matches, in declaration order.
 */
package au.com.obbetix.localsecurity.franchise.hyw;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public enum HYWVehicleSupport {

	HYUNDAI ("HYUNDAI", 0),
	ALL_VEHICLE_H ("HYUNDAI", 1),
	ALL_VEHICLE_C ("GALLOPER", 1),
	GALLOPER ("GALLOPER", 2);
	
	private static Logger log = Logger.getLogger(HYWVehicleSupport.class);

	private int dongleValue;
	
	private String description;
	
	HYWVehicleSupport(String description, int dongleValue) {
		this.dongleValue = dongleValue;
		this.description = description;
	}
	
	/**
	 * 0 gives HYUNDAI, 1 gives HYUNDAI and GALLOPER, 2 gives GALLOPER, and any other value gives
	 * an empty list.
	 */
	public static List<String> mapVehicleSupport(int dongleValue){
		List<String> vehicleSupport = new ArrayList<String>();
			for(HYWVehicleSupport value:values()){
				if(value.dongleValue == dongleValue){
					vehicleSupport.add(value.description);
				}
			}
		return vehicleSupport;
	}
	
}
