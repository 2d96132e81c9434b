/*
 * Reads license data from a MicroGuard dongle through a native library bound with JNA and turns it
 * into a DongleLicenseProfile. The native interface loads when its INSTANCE field is first used.
 * It tries a classpath file first, then a file under catalina.home, then a copy extracted from the
 * jar. exists and getCurrentStatus both run the initialize handshake. read fetches the serial
 * number, languages, dealer record and every block of the block area, then hands the blocks to HYW
 * parsing, the only franchise handled. read also stores the requested franchise id and code in
 * fields that validation and error messages use afterwards.
 */
package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.localsecurity.LocalSecurityFranchise;
import au.com.obbetix.localsecurity.LocalSecurityType;
import au.com.obbetix.localsecurity.dongle.exceptions.LocalSecurityDongleAccessException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityFranchiseSupportException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityNativeLibraryAccessException;
import au.com.obbetix.localsecurity.franchise.DealerLocation;
import au.com.obbetix.localsecurity.franchise.hyw.HYWCatalogueSupport;
import au.com.obbetix.localsecurity.franchise.hyw.HYWPriceLevel;
import au.com.obbetix.localsecurity.franchise.hyw.HYWRegion;
import au.com.obbetix.localsecurity.franchise.hyw.HYWVehicleSupport;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;

public class MicroGuardDongle extends Dongle {
	//Return code
	private static final short OKResponse = 0;
	/**
	 * mgIsInitialized must return this for the dongle to count as initialised, while each memory
	 * read must return OKResponse (0).
	 */
	private static final short OKInitializationResponse = 1;
	//Memory area
	private static final short memArea1 = 1;
	private static final short memArea2 = 2;
	private static final short publicArea = 3;
	/**
	 * Area codes passed to mgReadMemory: area 1 holds the serial number, area 2 the revision and
	 * languages, area 3 the dealer record, and area 4 the numbered blocks, read one block number
	 * at a time.
	 */
	private static final short blockArea = 4;
	//Byte Start positions
	private static final int startPosition_Byte0 = 0;
	private static final int startPosition_Byte1 = 1;
	private static final int startPosition_Byte2 = 2;
	private static final int startPosition_Byte4 = 4;
	private static final int startPosition_Byte5 = 5;
	private static final int startPosition_Byte6 = 6;	
	private static final int startPosition_Byte7 = 7;
	//Byte lengths
	private static final int length_1Byte = 1;
	private static final int length_2Byte = 2;
	private static final int length_3Byte = 3;
	private static final int length_4Byte = 4;
	//Block positions
	private static final int block0 = 0;
	private static final int block1 = 1;
	private static final int block3 = 3;
	private static final int block4 = 4;
	private static final int block5 = 5;
	private static final int block7 = 7;
	private static final int block9 = 9;	
	//Dongle index
	private static final int hywDongleIndex = 10;
	
	//The name of the native library for dongle access	
	private static final String dllName = "tomcat-nativemg.ext";
	/**
	 * Appended to catalina.home both for the second load attempt and as the destination when the
	 * library is extracted from the jar.
	 */
	private static final String filePath = File.separator+"bin"+File.separator+dllName;

	/**
	 * Set on each read call and consulted later by isValidFranchise and exception messages, so
	 * they always reflect the most recent read.
	 */
	private int franchiseId = 0;
	private String franchiseCode = "";

	private interface microGuardLibrary extends Library {
		/**
		 * Because this runs during interface initialization, a load failure reaches callers as
		 * ExceptionInInitializerError on first use and NoClassDefFoundError afterwards, which
		 * isInitialized converts.
		 */
		microGuardLibrary INSTANCE = loadLibrary();
		short mgIsInitialized();
		short mgGetKeyMemorySize();
		short mgInitialize(short accessCode);
		short mgReadMemory(short memoryArea, String password, byte[] buffer, short blockNo);
	}
	/**
	 * Each UnsatisfiedLinkError moves on to the next source. Extraction from the jar runs only
	 * after the first two attempts fail, and a copy failure there throws its own exception
	 * straight out of this method.
	 */
	private static final microGuardLibrary loadLibrary() {
		try {
			return Native.loadLibrary(getPathToNativeFile("/"+dllName), microGuardLibrary.class );
		} catch (UnsatisfiedLinkError e1) {
			log.debug("Failed to load the native library from resources-UnsatisfiedLinkError");
			try{
				return Native.loadLibrary(System.getProperty("catalina.home")+filePath, microGuardLibrary.class);
			}
			catch (UnsatisfiedLinkError e2) {
				log.debug("Failed to load the native library from catalina home '..\runtime\tomcat6\bin'-UnsatisfiedLinkError");
				String path = getPathFromJar(dllName, filePath);
				try{
					//we are looking for the next available option
					log.debug("Loading the native library from the Jar file");
					return Native.loadLibrary(path, microGuardLibrary.class);
				}
				catch (UnsatisfiedLinkError e3) {
					log.warn("Failed to find the native library, it is not anywhere.");
					throw new LocalSecurityNativeLibraryAccessException();
				}
			}
		}
	}

	private static final String getPathFromJar(String name, String path) {
		try{
			File fileOut = new File(System.getProperty("catalina.home")+path);
			// FileUtils.openOutputStream creates missing parent directories. A missing resource
			// makes the copy throw, and the catch below reports that as a native library access
			// failure.
			try (InputStream in = MicroGuardDongle.class.getResourceAsStream("/"+ name); OutputStream out = FileUtils.openOutputStream(fileOut)) {
				IOUtils.copy(in, out);
			}

			return fileOut.getAbsolutePath();
		}
		catch (Exception e){
			log.debug("Failed to copy the native library to the directory - any usage of this library will fail!!");
			throw new LocalSecurityNativeLibraryAccessException();
		}
	}

	//Work through with path to the library, local path if ok
	private static final String getPathToNativeFile(String dllClassPath){
		String path;
		try {
			// If the resource is missing, or sits inside a jar and so cannot be turned into a
			// File, the raw classpath string is returned and passed to Native.loadLibrary as is.
			File file = new File(MicroGuardDongle.class.getResource(dllClassPath).toURI());		
			path = file.getAbsolutePath();
		} catch (Exception e) {
			log.debug("Failed to find the native library in the class path");
			path = dllClassPath;
		}
		return path;
	}

	/**
	 * The type stays NONE until isInitialized succeeds and switches it to MICROGUARD.
	 */
	protected MicroGuardDongle(){
		localSecurityType = LocalSecurityType.NONE;
	}

	@Override
	protected boolean exists(){
		return isInitialized(); 
	}	
	
	@Override
	protected boolean getCurrentStatus() {
		return isInitialized(); 
	}

	private boolean isInitialized(){
		boolean initialized = false;
		
		// ~ flips all 32 bits and the cast to short keeps the low 16, so the code sent and the
		// value compared at the check below are the same short.
		int passwordWithNot = 0xE418;		//the dongle is initialised with the bitwise complement of this value
		int accessCode = ~passwordWithNot;
		short response;
		try{
			response = microGuardLibrary.INSTANCE.mgInitialize((short)accessCode);
		}
		catch (ExceptionInInitializerError | NoClassDefFoundError e) {
			// A failed load surfaces here as the interface's initialization error.
			throw new LocalSecurityNativeLibraryAccessException();
		}
		
		// This is a two-step check: mgInitialize must echo the exact access code, then
		// mgIsInitialized must return 1. Any other reply leaves the result false without throwing.
		if(response == (short)accessCode){
			response = microGuardLibrary.INSTANCE.mgIsInitialized();
			
			if(response == OKInitializationResponse){
				localSecurityType = LocalSecurityType.MICROGUARD;
				log.debug("The MicroGuard dongle is initialized ......");
				
				initialized = true;
			}		
			else{
				log.debug("No MicroGuard dongle is not initialized ...");
			}
		}
		else{//Did not get the requested response - most likley nothing plugged in	
			log.debug("No MicroGuard dongle attached ...");
		}
		return initialized;
	}	
	
	@Override
	protected DongleLicenseProfile read(LocalSecurityFranchise localSecurityFranchise){
		// NONE is rejected before the fields are set, so the message carries the code from the
		// previous call, which is empty on the first call.
		if(LocalSecurityFranchise.NONE.equals(localSecurityFranchise)){
			throw new LocalSecurityFranchiseSupportException(this.franchiseCode);
		}

		log.debug("The requested franchise "+localSecurityFranchise.getFranchiseCode());
		
		franchiseId = localSecurityFranchise.getFranchiseID();
		franchiseCode = localSecurityFranchise.getFranchiseCode();
		
		DongleLicenseProfile licenseProfile = new DongleLicenseProfile();
		licenseProfile.setLocalSecurityType(LocalSecurityType.MICROGUARD);
				
		// Every read below throws LocalSecurityDongleAccessException if the native call fails, so
		// no partly filled profile is returned.
		getSerialNumber(licenseProfile);
		int revision = getLanguages(licenseProfile); //this is needed to work out whether or not the old naming is in use.
		int dongleFranchiseId = getDealerInfo(licenseProfile); 
		short memorySize = getMemorySize();
		// Rows are indexed from 0 here while the dongle numbers blocks from 1, so block[3] holds
		// dongle block 4.
		byte[][] block = readBlockMemoryArea(memorySize); //read all the memory to process based on the franchise code
		boolean forceAustraliaMarket = isAustraliaMarketForValidFranchise(licenseProfile, block, dongleFranchiseId, revision); //the franchise and market are stored differently.
		long market = getMarket(block);
		// This is one ASCII digit at byte 4. A blank byte trims to an empty string and makes
		// getLong throw NumberFormatException.
		long marketRegion = getLong(block[block3], startPosition_Byte4, length_1Byte);
		
		// Every read has already happened by this point, so an unsupported franchise is rejected
		// only after the whole dongle has been read.
		switch (localSecurityFranchise) {
		case HYW:
			getHYWSpecificInformation(licenseProfile, block, marketRegion, market, forceAustraliaMarket);
			break;
		default:
			throw new LocalSecurityFranchiseSupportException(localSecurityFranchise.getFranchiseDescription());
		}
		
		return licenseProfile;
	}

	//** GENERAL INFORMATION ***********************************************************************
	@Override
	protected long getSerialNumber(){
		byte[] buffer = readMemory(memArea1, (short)0x0000);
		// The whole 8-byte buffer is parsed as ASCII decimal text, so "00012345" gives 12345.
		return getLong(buffer, startPosition_Byte0, buffer.length);
	}
	
	private void getSerialNumber(DongleLicenseProfile licenseProfile){
		byte[] buffer =  readMemory(memArea1, (short)0x0000);
		long serialNumber = getLong(buffer, startPosition_Byte0, buffer.length);
		licenseProfile.innerSetSerialNumber(serialNumber);
	}
	

	private int getLanguages(DongleLicenseProfile licenseProfile){
		byte[] buffer = readMemory(memArea2, (short)0x0000);		
		//Revision
		int revision = getInt(buffer, startPosition_Byte1, length_1Byte);
		//Data language
		String dataLanguage = "EN";
		// Bytes 2 to 4 hold a three-character data language. If they are all zeros or spaces, the
		// default "EN" is kept.
		byte[] dataLanguageBuffer = getByte(buffer, startPosition_Byte2, length_3Byte);
		
		if(!isZerosOrEmpty(dataLanguageBuffer)){
			dataLanguage = new String(dataLanguageBuffer).trim();			
		}
		licenseProfile.innerSetDataLanguage(dataLanguage.trim());			
		
		//App language
		int appLanguage = getInt(buffer, startPosition_Byte5, length_3Byte);
		
		// The app language is bytes 5 to 7 as decimal text. 0 becomes 2, and 19 and 20 are
		// exchanged, so stored "020" yields 19.
		if(appLanguage == 0){
			appLanguage = 2;
		}
		else if(appLanguage == 19){
			//codes 19 and 20 are swapped
			appLanguage = 20;
		}
		else if(appLanguage == 20){
			appLanguage = 19;
		}
		
		licenseProfile.innerSetAppLanguage(appLanguage);
		
		return revision;
	
	}	
	//********************************************************************************************
	
	//** DEALER SPECIFIC INFORMATION ***************************************************************
	private int getDealerInfo(DongleLicenseProfile licenseProfile){
		int dongleFranchiseId = 0;
		byte[] buffer = readMemory(publicArea, (short)0x0000);
		
		byte[] franchiseBuffer = getByte(buffer, startPosition_Byte0, length_4Byte);
		
		// Numeric text or four zero bytes is read as decimal with NUL bytes turned into '0':
		// "0012" gives 12 and four zero bytes give 0. Anything else goes through the weighted sum
		// in getDongleFranchiseId.
		if(NumberUtils.isNumber(new String(franchiseBuffer)) || (franchiseBuffer[0] == 0 && franchiseBuffer[1] == 0 && franchiseBuffer[2] == 0 && franchiseBuffer[3] == 0)){
			//old style dongle
			dongleFranchiseId = Integer.parseInt(new String(franchiseBuffer).replace('\0', '0'));
		}
		else{
			dongleFranchiseId = getDongleFranchiseId(franchiseBuffer); //get the dongle id out of the value
		}
		
		// Stored as the price level here, but HYW parsing later overwrites it with the block-area
		// value.
		int dealerLevel = getInt(buffer, startPosition_Byte4, length_1Byte);
			licenseProfile.innerSetPriceLevel(dealerLevel);	
		String dealerType = getString(buffer, startPosition_Byte5, length_1Byte);
			licenseProfile.innerSetDealerType(dealerType);
		byte[] dealerCategoryBuffer = getByte(buffer, startPosition_Byte6, length_1Byte);

		// The raw byte is kept except for 'N', which becomes 0, and 'F', which becomes 1. Any
		// other character keeps its code, so '2' is stored as 50.
		int dealerCategory = dealerCategoryBuffer[0];
		if((char)dealerCategory == 'N'){
			dealerCategory = 0;
		}
		else if((char)dealerCategory == 'F'){
			dealerCategory = 1;
		}
		
		licenseProfile.innerSetDealerCategory(dealerCategory);
		
		return dongleFranchiseId;
	}
	//********************************************************************************************

	//** FRANCHISE SPECIFIC INFORMATION ************************************************************
	private short getMemorySize(){
		short size = microGuardLibrary.INSTANCE.mgGetKeyMemorySize();
		// Zero or negative means there is no usable block area, so reading stops here.
		if(size > 0){
			return size;
		}

		throw new LocalSecurityDongleAccessException("A bad dongle is attached.");
	}

	private byte[][] readBlockMemoryArea(short memorySize){
		// Each row is replaced by the 8-byte buffer returned for dongle block i+1.
		byte[][] block = new byte[memorySize][8];

		for (short i = 0; i < memorySize; i++) {
			int blockIndex = i+1; //dongle block numbers start at 1

			byte[] buffer = readMemory(blockArea, (short)blockIndex);
			block[i] = buffer;
		}

		return block;
	}
	
	private boolean isAustraliaMarketForValidFranchise(DongleLicenseProfile licenseProfile, byte[][] block, int dongleFranchiseId, int revision){
		int id = dongleFranchiseId;
		boolean forceAustraliaMarket = false;
		
		if(dongleFranchiseId == 0 && revision < 0){
			//old style dongle then we have to use block 1 etc.
			if(!isZerosOrEmpty(block[1])){
				id = getInt(block[1], 0, block[1].length);
				forceAustraliaMarket = true;			
			}
			else{
				throw new LocalSecurityDongleAccessException("The Dongle is programmed with no license for this franchise", this.franchiseCode);
			}
		}
		
		// A dongle that does not match the requested franchise throws here, so read never builds a
		// profile for it.
		if(isValidFranchise(id)){
			licenseProfile.innerSetFranchise(franchiseCode);
		}
		else{
			throw new LocalSecurityDongleAccessException("The Dongle is not programmed for this franchise", this.franchiseCode);
		}
		
		return forceAustraliaMarket;
	}
	
	private boolean isValidFranchise(int dongleValue){
		if(LocalSecurityFranchise.HYW.equals(LocalSecurityFranchise.mapFranchise(this.franchiseCode))){
			// The dongle value masked with 1024 must equal the requested id. For example, 1027
			// masks to 1024, which matches only franchise id 1024. Codes that do not map to HYW
			// always give false.
			return ((int)Math.pow(2, hywDongleIndex) & dongleValue) == franchiseId;
		}

		return false;
	}

	private long getMarket(byte[][] block){
		//get the market ID
		if(block.length > block9){
			// Block 0's text is followed by block 9's text and both are parsed as one number: "12"
			// and "34" give 1234. A blank block 9 adds nothing, but blank block 0 and block 9
			// together throw NumberFormatException.
			return Long.parseLong(getString(block[block0], 0, block[block0].length)+ getString(block[block9], 0, block[block9].length) );
		}
		else{
			return Long.parseLong(getString(block[block0], 0, block[block0].length));
		}
	}
	
	private void getHYWSpecificInformation(DongleLicenseProfile licenseProfile, byte[][] block, long marketRegion, long market, boolean forceAustraliaMarket){
		long dealerLocation = market;
		int dataRegions = 0;
		int vehicleSupport = 0;
		int categorySupport = 0;
		int numberOfLicence = 1;
		
		// This needs at least 6 blocks. With 6 or 7 blocks, block[block7] throws, the catch leaves
		// the count at 0, and the check below resets it to 1.
		if(block.length > blockArea+1){
			try{
				// This is a raw byte rather than decimal text like the neighbouring fields, so
				// byte 0x03 means 3 licences.
				numberOfLicence  = getByte(block[block7], startPosition_Byte4, length_1Byte)[0];
			}
			catch(Exception exc){
				log.warn("Failed to get the license count value from the dng [Maybe old programmer]:"+exc.getMessage());
				numberOfLicence = 0;
			}
			
			if(numberOfLicence == 0){
				numberOfLicence = 1;
				log.info("License count is updated to be 1. [Maybe old programmer.]");
			}

			//getHywCategorySupport
			categorySupport = getInt(block[block5], startPosition_Byte2, length_1Byte);
		}
		
		// && binds tighter than ||, so the Australia case applies when region and market are both
		// 0, or whenever it is forced.
		if(marketRegion == 0 && market == 0 || forceAustraliaMarket){
			dealerLocation = DealerLocation.AUSTRALIA.getValue(LocalSecurityType.MICROGUARD);
			categorySupport = 0; //Australia cannot have CAT as part of its licence string
			dataRegions = 1;

		}
		else{
			//get the vehicle support
			vehicleSupport = getInt(block[block3], startPosition_Byte7, length_1Byte);
			
			//get the data support value first
			try{
				// Bytes 0 and 1 of block 5 are read little-endian, so {0x05, 0x01} gives 5 + 256 =
				// 261. On failure the region value stays 0.
				dataRegions = convertToInt(getByte(block[block5], 0, 2));
			}
			catch(Exception exc){
				log.error("Failed to get the data support value."+exc.getMessage());
			}
		}
		
		licenseProfile.innerSetMarket(dealerLocation);
		licenseProfile.innerSetDataSupport(HYWRegion.mapDataSupport(dataRegions));
		licenseProfile.innerSetNumberOfLicences(numberOfLicence);
		licenseProfile.innerSetVehicleSupport(HYWVehicleSupport.mapVehicleSupport(vehicleSupport));
		licenseProfile.innerSetCatalogueSupport(HYWCatalogueSupport.mapCatalogueSupport(categorySupport));

		
		int priceLevel = 0;
		try{
			// This is one decimal digit at byte 6 of block 4. A blank or non-digit byte throws,
			// leaving 0, which like any value outside 1 to 5 becomes 1.
			priceLevel = getInt(block[block4], startPosition_Byte6, length_1Byte);
		}
		catch(Exception exc){
			log.warn("Failed to get the price level value from the dng [Maybe old programmer]:"+exc.getMessage());
		}
		
		if(priceLevel < 1 || priceLevel > 5){
			priceLevel = 1;
			log.info("The price level is updated to be "+priceLevel+".");
		}
		
		licenseProfile.innerSetPriceLevel(priceLevel);
		
		if(licenseProfile.innerGetPriceLevel() != 0){
			//set the price levels for the market
			licenseProfile.innerSetPriceLevels(HYWPriceLevel.mapPriceLevels(licenseProfile.getMarket().getA2(), licenseProfile.innerGetPriceLevel()));
		}
	}
	//********************************************************************************************

	//** UTILITY METHODS ***************************************************************************
	private byte[] readMemory(short memoryArea, short bloackNo){
		byte[] buffer = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		byte[] passwordByteArray = new byte[] {0x50, 0x41, 0x53, 0x53, 0x57, 0x4F, 0x52, 0x44 }; //placeholder dongle read password
		
		// The native call fills the 8-byte buffer in place. Every read sends the same fixed
		// password, built into a String from the byte array with the platform charset.
		short response = microGuardLibrary.INSTANCE.mgReadMemory(memoryArea, new String(passwordByteArray), buffer, bloackNo); 
		
		if(response == OKResponse){
			return buffer;
		}
		
		throw new LocalSecurityDongleAccessException("The Dongle is not attached.", this.franchiseCode);
	}

	private int getInt(byte[] byteArray, int fromIndex, int length){
		byte[] temp = Arrays.copyOfRange(byteArray, fromIndex, fromIndex+length);
		// String.trim strips NUL and space padding. A field with only padding becomes empty, and
		// parseInt then throws NumberFormatException.
		return Integer.parseInt(new String(temp).trim());
	}

	private long getLong(byte[] byteArray, int fromIndex, int length){
		byte[] temp = Arrays.copyOfRange(byteArray, fromIndex, fromIndex+length);
		return Long.parseLong(new String(temp).trim());
	}

	private String getString(byte[] byteArray, int fromIndex, int length){
		byte[] temp = Arrays.copyOfRange(byteArray, fromIndex, fromIndex+length);
		return new String(temp).trim();
	}

	private byte[] getByte(byte[] byteArray, int fromIndex, int length){
		return Arrays.copyOfRange(byteArray, fromIndex, fromIndex+length);
	}

	private int getDongleFranchiseId(byte[] byteArray){
		// This is a weighted sum of signed bytes, so {1, 2, 0, 0} gives 1 + 20 = 21, and bytes
		// above 0x7F count as negative.
		return (byteArray[0]+ (byteArray[1]*10) + (byteArray[2]*18) + (byteArray[3]*26) );
	}
	
	private int convertToInt(byte[] byteArray){
		int intValue = 0;
		int byteCount = byteArray.length;

		for (int i=0; i<byteCount; ++i){        
			// & 0xFF stops sign extension, and byte i is shifted by 8*i, so the first byte is the
			// least significant.
			intValue += (byteArray[i] & 0xFF) << (8 * i);
		}
		
		return intValue;
	}
	
	private boolean isZerosOrEmpty(byte[] byteArray){
		for(int i = 0; i < byteArray.length; i++){
			//any byte other than a space or zero means there is content
			if(byteArray[i] != 0x20 && byteArray[i] != 0){
				return false;
			}
		}
		// An empty array also counts as empty.
		return true;
	}
	//********************************************************************************************
}
