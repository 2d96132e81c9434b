/*
 * Maps each local security kind to the integer stored as the key in the settings file;
 * mapSecurityType turns unknown numbers into NONE.
 */
package au.com.obbetix.localsecurity;

public enum LocalSecurityType{
	NONE(-1),
	HASP(0),
	MICROGUARD(1),
	MAS(2),
	HASP_SPECIFIC(3);
	
	private int type;
	
	LocalSecurityType(int type){ this.type=type; }
	
	public int getType() { return type; }

	public static LocalSecurityType mapSecurityType(int type) {
		for(LocalSecurityType localSecurityType : values()){
			if(localSecurityType.type==type) { return localSecurityType; }
		}
		return LocalSecurityType.NONE;
	}
}
