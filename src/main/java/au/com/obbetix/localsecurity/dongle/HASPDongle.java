/*
 * Reads the licence data for a vehicle franchise from a hardware dongle through one native
 * function, reached with JNA, that takes a service code, a seed, a port, two password halves and
 * three in/out integers. exists must run first: it checks that a dongle answers, finds its port,
 * and records that port. It finds the port either by using the default scan port or by probing
 * port ranges, depending on the shared search option. read then walks the dongle's memory blocks
 * on that port: first the serial number and franchise count, then the franchise record at the
 * franchise's starting block, filling a DongleLicenseProfile. Every memory read goes through
 * readMemory, which throws when the native call reports a non-zero response.
 */
package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.localsecurity.LocalSecurityFranchise;
import au.com.obbetix.localsecurity.LocalSecurityType;
import au.com.obbetix.localsecurity.dongle.exceptions.LocalSecurityDongleAccessException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityFranchiseSupportException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityNativeLibraryAccessException;
import au.com.obbetix.localsecurity.franchise.hyw.HYWCatalogueSupport;
import au.com.obbetix.localsecurity.franchise.hyw.HYWPriceLevel;
import au.com.obbetix.localsecurity.franchise.hyw.HYWRegion;
import au.com.obbetix.localsecurity.franchise.hyw.HYWVehicleSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIACatalogueSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIAPriceLevel;
import au.com.obbetix.localsecurity.franchise.kia.KIARegion;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

public class HASPDongle extends Dongle {

	// Response is good..
	private static final int OKResponse = 0;
	/**
	 * Passed as the seed argument of every native call made here.
	 */
	private static final int seedCode = 300; // 0x0000012C
	/**
	 * Compared with the memory-size and memory-type outputs of the status service in
	 * isHASP_MEM_M4.
	 */
	private static final int MEM_SIZE_M4 = 4;
	private static final int MEM_TYPE_M4 = 1;
	private static final int ENCODE_DATA = 60;
	private static final int DECODE_DATA = 61;
	private static final int dongleAttached = 1; // Returns non-zero if a HASP is connected
	private static final int LOCALHASP_ISHASP = 1; // Attached-HW-check: find HW protection key.
	private static final int password = 792312875;
	/**
	 * Port 0 is also what the port scans return when nothing matches, so a scan result of 0 means
	 * no dongle was found.
	 */
	private static final int defaultPortNumber = 0; // Scan for single-connected HASPs
	private static final int defaultParameterValue = 0; // Default Parameter values
	/**
	 * A block whose read value equals this counts as unprogrammed: readCommonInformation throws,
	 * block +6 aborts the franchise read, and block +7 is skipped.
	 */
	private static final int unProgrammedValue = 0xffff; // Default UnProgrammed values
	private static final String dllName = "tomcat-native.ext";
	/**
	 * Chosen by setSearchOption; MANUALLY makes exists probe explicit port ranges instead of using
	 * port 0.
	 */
	public enum SearchOptions {
		Automatically,
		MANUALLY // If you know what you are doing..
		;
	}

	private static final int MEMOHASP_READBLOCK = 50; // Reads a memory block
	private static final int LOCALHASP_HASPSTATUS = 5; // Enquire the status of the attached HASP
	/**
	 * Relative to the catalina.home system property; used by the second and third load attempts.
	 */
	private static final String filePath = File.separator + "bin" + File.separator + dllName;

	// ======== Static =============
	private static SearchOptions searchOption = SearchOptions.Automatically;
	// ======== Instance =============
	private int portNum = -1;
	/**
	 * Only used to label exceptions; it holds the code of the franchise last passed to read and
	 * stays empty before that.
	 */
	private String franchiseCode = "";

	/**
	 * Passing null stores null, because equals on the current option returns false; isInitialized
	 * then takes the automatic search, since MANUALLY.equals(null) is false.
	 */
	public void setSearchOption(SearchOptions searchOption) {
		if(!HASPDongle.searchOption.equals(searchOption)) {
			HASPDongle.searchOption = searchOption;
		}
	}

	/**
	 * Library loading runs once, the first time this interface is used. A load failure is thrown
	 * from that initializer, and isHASPConnected, the first use, turns the interface's
	 * initialization error back into LocalSecurityNativeLibraryAccessException.
	 */
	private interface haspLibrary extends Library {
		haspLibrary INSTANCE = loadLibrary();

		/**
		 * @param command: HASP service to run
		 * @param seed: HASP must match this with its internal
		 * seed or the HASP will not work
		 * @param port: Integer. Port number into which HASP
		 * 0: Scan for single-connected HASPs
		 * @param password1: Integer. Initialization password; low 2 bytes
		 * @param password2: Integer. Initialization password; high 2 bytes
		 * @param hasp_status1: Integer. First parameter (as used by HASP)
		 * @param hasp_status2: Integer. Second parameter (as used by HASP)
		 * @param hasp_ret_val: Integer. HASP return value
		 * @param buffer : pointer to the data buffer
		 */
		void hasp(int command, int seed, int port, int password1, int password2, IntByReference hasp_status1,
				IntByReference hasp_status2, IntByReference hasp_ret_val, PointerByReference buffer);
	}

	/**
	 * Tries three locations in order and returns the first that links: the bundled resource
	 * resolved to a file path, the file under catalina.home/bin, and a fresh copy of the bundled
	 * resource written to that same path. Only a failure of the third attempt throws.
	 */
	private static final haspLibrary loadLibrary() {
		haspLibrary library = null;
		try {
			// getPathToNativeFile hands back the bare resource string when the resource cannot be
			// resolved to a file, and this attempt then loads by that string.
			library = Native.loadLibrary(getPathToNativeFile("/" + dllName), haspLibrary.class);
		} catch (UnsatisfiedLinkError exception) {
			log.debug("Failed to load the native library from resources-UnsatisfiedLinkError");
			try {
				library = Native.loadLibrary(System.getProperty("catalina.home") + filePath, haspLibrary.class);
			} catch (UnsatisfiedLinkError e) {
				log.debug("Failed to load the native library from catalina home '..\\runtime\\tomcat6\\bin'-UnsatisfiedLinkError");
				// The copy replaces whatever file sits at that path, so the third attempt loads
				// the bundled library even where the second attempt found a file it could not
				// link.
				String path = getPathFromJar(dllName, filePath);  
				try {
					log.debug("Loading the native library from the Jar file");
					library = Native.loadLibrary(path, haspLibrary.class);
				} catch (UnsatisfiedLinkError ex) {
					log.warn("Failed to find the native library, it is not anywhere.");
					throw new LocalSecurityNativeLibraryAccessException();
				}
			}
		}
		return library;
	}

	/**
	 * Copies the bundled resource to catalina.home plus the given relative path and returns the
	 * copy's absolute path; FileUtils.openOutputStream creates missing parent directories. Any
	 * failure becomes LocalSecurityNativeLibraryAccessException, including a missing resource that
	 * gives IOUtils.copy a null stream.
	 */
	private static final String getPathFromJar(String dllName, String path) {
		try {
			File fileOut = new File(System.getProperty("catalina.home") + path);
			try (InputStream in = HASPDongle.class.getResourceAsStream("/" + dllName); OutputStream out = FileUtils.openOutputStream(fileOut)) {
				IOUtils.copy(in, out);
			}
			return fileOut.getAbsolutePath();
		}	catch (Exception ex) {
			log.debug("Failed to copy the native library to the directory - any usage of this library will fail!!");
			throw new LocalSecurityNativeLibraryAccessException();
		}
	}

	/**
	 * File(URI) accepts only file: URIs, so a resource inside a jar lands in the catch, as does a
	 * missing one (null from getResource); either way the input is returned unchanged.
	 */
	private static final String getPathToNativeFile(String dllClassPath) {
		try {
			File file = new File(HASPDongle.class.getResource(dllClassPath).toURI());
			return file.getAbsolutePath();
		} catch (Exception e) {
			log.debug("Failed to find the native library in the class path");
			return dllClassPath;
		}
	}

	/**
	 * Starts at NONE; exists switches it to HASP or HASP_SPECIFIC once a dongle is found.
	 */
	protected HASPDongle() {
		localSecurityType = LocalSecurityType.NONE;
	}

	@Override
	protected DongleLicenseProfile read(LocalSecurityFranchise localSecurityFranchise) {
		// Validate.isTrue throws IllegalArgumentException with this message if exists has not set
		// a port.
		Validate.isTrue(this.portNum >= 0, "Should call exists method first to initialize the dongle.");
		if(LocalSecurityFranchise.NONE.equals(localSecurityFranchise)) {
			log.debug("The franchise could not be empty:" + localSecurityFranchise.getFranchiseCode());
			throw new LocalSecurityFranchiseSupportException(franchiseCode); 
		}
		// Stored before any dongle read so that every exception thrown below names this franchise.
		franchiseCode = localSecurityFranchise.getFranchiseCode();
		int franchiseId = localSecurityFranchise.getFranchiseID();
		int startingBlock = localSecurityFranchise.getStartingBlock();
		DongleLicenseProfile licenseProfile = new DongleLicenseProfile();
		licenseProfile.setLocalSecurityType(LocalSecurityType.HASP);
		// Block 3 holds the serial number and block 15 the number of franchises on the dongle; the
		// helper throws rather than return a count of zero or less.
		int numOfRegisteredFranchise = getDongleInformation(licenseProfile);
		// isValidFranchise compares the id stored at the starting block with the franchise id and
		// throws on a mismatch.
		if(numOfRegisteredFranchise <= 0 || !isValidFranchise(franchiseId, startingBlock)) {
			log.debug("Failed to get the license for this franchise - maybe the dongle is not programed for this franchise or no license ..." + localSecurityFranchise.getFranchiseDescription());
			throw new LocalSecurityFranchiseSupportException("The Dongle is not programmed for this franchise:", franchiseCode);
		}
		licenseProfile.innerSetFranchise(localSecurityFranchise.getFranchiseCode());
		// Fills the licence count, languages, price level, dealer type and category, region and
		// market from the five blocks after the starting block.
		getFranchiseCommonInformation(licenseProfile, startingBlock);
		switch (localSecurityFranchise) {
		case HYW:
			// A price level of 0 leaves the profile's price levels unset; otherwise the raw level
			// is mapped using the A2 code of the market read just before.
			if(licenseProfile.innerGetPriceLevel() != defaultParameterValue) {
				licenseProfile.innerSetPriceLevels(HYWPriceLevel.mapPriceLevels(
						licenseProfile.getMarket().getA2(), licenseProfile.innerGetPriceLevel()));
			}
			getHYWSpecificInformation(licenseProfile, startingBlock);
			break;
		case KIA:
			if(licenseProfile.innerGetPriceLevel() != defaultParameterValue) {
				licenseProfile.innerSetPriceLevels(KIAPriceLevel.mapPriceLevels(
						licenseProfile.getMarket().getA2(), licenseProfile.innerGetPriceLevel()));				
			}
			getKIASpecificInformation(licenseProfile, startingBlock);
			break;
		default:
			// Reached by any franchise other than HYW and KIA, after the common blocks have
			// already been read.
			throw new LocalSecurityFranchiseSupportException(localSecurityFranchise.getFranchiseDescription());
		}
		return licenseProfile;
	}

	@Override
	protected long getSerialNumber() {
		Validate.isTrue(this.portNum >= 0, "Should call exists method first to initialize the dongle.");
		// Same block 3 that getDongleInformation stores as the profile's serial number.
		return readLong(3, 2);
	}

	private int getDongleInformation(DongleLicenseProfile licenseProfile) {
		licenseProfile.innerSetSerialNumber(readLong(3, 2));
		// Only the first byte of block 15 is used as the count.
		int numberOfFranchise = readByte(15, 1);
		if(numberOfFranchise > 0) {
			return numberOfFranchise;
		} else {
			log.warn("The franchise count is empty");
		}
		throw new LocalSecurityFranchiseSupportException("No license on the dongle. The Dongle is not programmed for this franchise:", franchiseCode);
	}

	private boolean isValidFranchise(int franchiseId, int startingBlock) {
		// Reads the whole four-byte buffer as an int, so the block must equal franchiseId exactly.
		int id = readInt(startingBlock, 1);
		if(id == franchiseId) {
			return true;
		}
		log.warn("Not Valid [" + franchiseId + "].");
		throw new LocalSecurityFranchiseSupportException("Franchise is not valid. The Dongle is not programmed for this franchise:", franchiseCode);
	}

	private void getFranchiseCommonInformation(DongleLicenseProfile licenseProfile, int startingBlock) {
		// Record layout relative to startingBlock: +1 licence count, +2 app and data language, +3
		// price level and dealer type, +4 dealer category and region, +5 market, +6 support info,
		// +7 data support.
		int numberOfLicense = readByte(startingBlock + 1, 1);
		if(numberOfLicense == 0) {
			log.warn("No license for this franchise[" + licenseProfile.getFranchise() + "].");
			throw new LocalSecurityFranchiseSupportException("The Dongle is not programmed for this franchise:", franchiseCode);
		}
		licenseProfile.innerSetNumberOfLicences(numberOfLicense);
		// Each of these blocks packs two one-byte values: its first byte goes to the first setter
		// and its second byte to the next one.
		int[] languages = readCommonInformation(startingBlock + 2, 1);
		licenseProfile.innerSetAppLanguage(languages[0]);
		licenseProfile.innerSetDataLanguage(languages[1]);
		int[] priceAndType = readCommonInformation(startingBlock + 3, 1);
		licenseProfile.innerSetPriceLevel(priceAndType[0]);
		licenseProfile.innerSetDealerType(priceAndType[1]);
		int[] categoryAndRegion = readCommonInformation(startingBlock + 4, 1);
		licenseProfile.innerSetDealerCategory(categoryAndRegion[0]);
		licenseProfile.innerSetRegion(categoryAndRegion[1]);
		licenseProfile.innerSetMarket(readLong(startingBlock + 5, 1));
	}	

	private void getHYWSpecificInformation(DongleLicenseProfile licenseProfile, int startingBlock) {
		licenseProfile.getVehicleSupport();
		// Block +6 packs two byte fields: bits 8–15 select the vehicle support and bits 0–7 the
		// catalogue support.
		int supportInfo = readInt(startingBlock + 6, 1);
		if(supportInfo == unProgrammedValue) {
			log.warn("Failed to get the vehicle support value.");
			throw new LocalSecurityFranchiseSupportException();
		}
		// Example: a supportInfo of 0x0312 gives (0x0312 / 0x100) & 0xFF = 0x03 for vehicles, and
		// 0x0312 & 0xFF = 0x12 for the catalogue.
		licenseProfile.innerSetVehicleSupport(HYWVehicleSupport.mapVehicleSupport((int)((supportInfo / 0x100) & 0xFF)));
		licenseProfile.innerSetCatalogueSupport(HYWCatalogueSupport.mapCatalogueSupport(supportInfo & 0xFF));
		int dataSupport = readInt(startingBlock + 7, 1);
		// An unprogrammed data-support block is only logged and left unset, unlike block +6, which
		// aborts the read.
		if(dataSupport != unProgrammedValue) {
			licenseProfile.innerSetDataSupport(HYWRegion.mapDataSupport(dataSupport));
		} else {
			log.warn("Failed to get the data support value.");
		}
	}

	private void getKIASpecificInformation(DongleLicenseProfile licenseProfile, int startingBlock) {
		// Only the low byte of block +6 is used here; vehicle support is always the single entry
		// "KIA" and is not read from the dongle.
		int supportInfo = readInt(startingBlock + 6, 1);
		if(supportInfo == unProgrammedValue) {
			log.warn("Failed to get the vehicle support value.");
			throw new LocalSecurityFranchiseSupportException();
		}
		licenseProfile.innerSetCatalogueSupport(KIACatalogueSupport.mapCatalogueSupport(supportInfo & 0xFF));
		List<String> vehicleSupport = new ArrayList<String>();
		vehicleSupport.add("KIA");
		licenseProfile.innerSetVehicleSupport(vehicleSupport);
		int dataSupport = readInt(startingBlock + 7, 1);
		if(dataSupport != unProgrammedValue) {
			licenseProfile.innerSetDataSupport(KIARegion.mapDataSupport(dataSupport));
		} else {
			log.warn("Failed to get the data support value.");
		}
	}

	@Override
	protected boolean exists() {
		return isInitialized();
	}

	/**
	 * Dispatches on the shared static search option, so the outcome depends on the last
	 * setSearchOption call made on any instance.
	 */
	private boolean isInitialized() {
		if(SearchOptions.MANUALLY.equals(searchOption)) {
			return isInitialized_MANUALLY();
		}
		return isInitialized_Automatically();
	}

	private boolean isInitialized_Automatically() {
		// The connection check must run first: it is the call that turns a native-library load
		// failure into LocalSecurityNativeLibraryAccessException before the other native calls
		// run.
		if(isHASPConnected() && isHASP_MEM_M4(defaultPortNumber) && isStandaloneDongle(defaultPortNumber)) {
			this.portNum = defaultPortNumber;
			localSecurityType = LocalSecurityType.HASP;
			return true;
		}
		return false;
	}

	/**
	 * Probes the USB range first and the parallel ranges only when that finds nothing; if a dongle
	 * answers but no port matches, portNum ends at 0.
	 */
	private boolean isInitialized_MANUALLY() {
		boolean isConnected = false;
		if(isHASPConnected()) {
			portNum = getHASP_USB_Port();
			if(portNum != defaultPortNumber) {
				localSecurityType = LocalSecurityType.HASP_SPECIFIC;
				isConnected = true;
			} else {
				portNum = getHASP_parallel_Port();
				if(portNum != defaultPortNumber) {
					localSecurityType = LocalSecurityType.HASP_SPECIFIC;
					isConnected = true;
				}
			}
		}
		return isConnected;
	}

	/**
	 * Calls the attached-hardware service with zero passwords on the scan port; returns true only
	 * when the response is OK and the first output equals 1.
	 */
	private boolean isHASPConnected() {
		int pwd1 = 0;
		int pwd2 = 0;
		int port = defaultPortNumber;			// Scan for single-connected HASPs
		IntByReference response = new IntByReference();
		response.setValue(OKResponse);
		IntByReference isAttached = new IntByReference();
		isAttached.setValue(defaultParameterValue);	
		IntByReference dongleCount = new IntByReference();	
		dongleCount.setValue(defaultParameterValue);
		PointerByReference buffer = new PointerByReference();
		try {
			// Both errors are caught because the first use of an interface whose initialization
			// failed throws ExceptionInInitializerError, and any later use throws
			// NoClassDefFoundError.
			haspLibrary.INSTANCE.hasp(LOCALHASP_ISHASP, seedCode, port, pwd1, pwd2, isAttached, dongleCount, response, buffer);
		} catch (ExceptionInInitializerError | NoClassDefFoundError e) {
			// A failed load surfaces here as the interface's initialization error.
			throw new LocalSecurityNativeLibraryAccessException();
		}
		if(response.getValue() == OKResponse && isAttached.getValue() == dongleAttached)
			return true;
		return false;
	}

	/**
	 * Scan USB for a Hasp devices
	 */
	private int getHASP_USB_Port() {
		// Returns the first port in 201–255 where the dongle reports the expected memory and a
		// standalone type, or 0 if none does.
		for (int port = 201; port < 256; port++) {
			if(isHASP_MEM_M4(port) && isStandaloneDongle(port)) {
				return port;
			}
		}
		return defaultPortNumber;
	}
	
	/**
	 * Scan Parallel Ports for a Hasp devices
	 */
	private int getHASP_parallel_Port() {
		// Repeats the connection check, then probes 101–103 before 1–3.
		if(isHASPConnected()) {
			for (int port = 101; port < 104; port++) {
				if(isHASP_MEM_M4(port) && isStandaloneDongle(port)) {
					return port;
				}
			}
			for (int port = 1; port < 4; port++) {
				if(isHASP_MEM_M4(port) && isStandaloneDongle(port)) {
					return port;
				}
			}
		}
		return defaultPortNumber;
	}

	/**
	 * Accepts the port when either the reported memory size is 4 or the memory type is 1; the
	 * response code of the status call is not checked.
	 */
	private boolean isHASP_MEM_M4(int port) {
		int pwdShiftRight2Byte = -1125715796;	// This has been put in to make the value pass to the unsigned integer
		int pwdShiftRight2ByteWithNot = ~pwdShiftRight2Byte;
		// The complemented constant is split into two 16-bit halves: pwd2 comes from an arithmetic
		// right shift, so it keeps the sign of the complemented value, and pwd1 from the low 16
		// bits. readMemory derives the same pair.
		int pwd2 = pwdShiftRight2ByteWithNot >> (8*2);			
		int pwd1 = pwdShiftRight2ByteWithNot & 0x0000FFFF;
		IntByReference response = new IntByReference();
		response.setValue(OKResponse);
		IntByReference memorySize = new IntByReference();
		memorySize.setValue(defaultParameterValue);	
		IntByReference memoryType = new IntByReference();	
		memoryType.setValue(defaultParameterValue);
		PointerByReference bufferReference = new PointerByReference();
		haspLibrary.INSTANCE.hasp(LOCALHASP_HASPSTATUS, seedCode, port, pwd1, pwd2, memorySize, memoryType, response, bufferReference);
		if(memorySize.getValue() == MEM_SIZE_M4 || memoryType.getValue() == MEM_TYPE_M4 ) {
			return true;
		}
		return false;
	}

	private boolean isStandaloneDongle(int port) {
		// The first byte of block 0 gives the dongle type; a failed read throws
		// LocalSecurityDongleAccessException out of the port scan instead of returning false.
		IntByReference buffer  = readMemory(port, 0, 1);
		// Masking with 0xFF turns the signed byte into 0–255 before the comparison.
		int dongleType = ((Memory)buffer.toNative()).getByte(0) & 0xFF;
		if(dongleType == 0) {	// 0: standalone dongle
			return true;
		}
		log.debug("Make sure you have only one dongle attached that is Microcat dongle.");
		return false;
	}

	private long readLong(int startBlock, int length) {
		IntByReference buffer  = readMemory(this.portNum, startBlock, length);
		// The full int in the four-byte buffer is widened to long.
		return buffer.getValue();
	}

	private int readByte(int startBlock, int length) {
		IntByReference buffer  = readMemory(this.portNum, startBlock, length);
		return ((Memory)buffer.toNative()).getByte(0);
	}

	private int readInt(int startBlock, int length) {
		IntByReference buffer  = readMemory(this.portNum, startBlock, length);
		return ((Memory)buffer.toNative()).getInt(0);
	}

	/**
	 * @return an int array holding the first and the second byte of the block.
	 */
	private int[] readCommonInformation(int startBlock, int length) {
		int[] flags = new int[2];
		IntByReference buffer  = readMemory(this.portNum, startBlock, length);
		// The whole four-byte buffer is compared with the unprogrammed value before its first two
		// bytes are split off.
		if(((Memory)buffer.toNative()).getInt(0) == unProgrammedValue ) {
			throw new LocalSecurityFranchiseSupportException();
		}
		flags[0] = ((Memory)buffer.toNative()).getByte(0);
		flags[1] = ((Memory)buffer.toNative()).getByte(1);
		return flags;
	}

	/**
	 * This method assume that the Dongle is there for sure - because exists method has been called.
	 * Reads memory blocks from the dongle on the given port.
	 */
	private IntByReference readMemory(int port, int startBlock, int length) {
		int pwdShiftRight2Byte = -1125715796;	// This has been put in to make the value pass to the unsigned integer
		int pwdShiftRight2ByteWithNot = ~pwdShiftRight2Byte;
		int pwd2 = pwdShiftRight2ByteWithNot >> (8*2);			
		int pwd1 = pwdShiftRight2ByteWithNot & 0x0000FFFF;
		IntByReference response = new IntByReference();
		response.setValue(OKResponse);
		IntByReference lengthReference = new IntByReference();	
		lengthReference.setValue(length);
		IntByReference startBlockReference = new IntByReference();	
		startBlockReference.setValue(startBlock);
		// The read lands in this four-byte buffer: its pointer is passed to the native call, and
		// callers read the result back from the same IntByReference.
		IntByReference buffer = new IntByReference();
		PointerByReference bufferReference = new PointerByReference(buffer.getPointer());

		haspLibrary.INSTANCE.hasp(MEMOHASP_READBLOCK, seedCode, port, pwd1, pwd2, startBlockReference, lengthReference, response, bufferReference);
		if(response.getValue() == OKResponse) {
			return buffer;
		}		
		// Any non-OK response is reported as a detached dongle, labelled with the last franchise
		// code given to read (empty before any read).
		throw new LocalSecurityDongleAccessException("The Dongle is not attached.", franchiseCode);
	}

	@Override
	protected boolean getCurrentStatus() {
		// Re-checks the dongle on the stored port on every call; a portNum of -1 short-circuits,
		// so no native call is made before exists has succeeded.
		if(portNum == -1 || !isHASPConnected() || !isHASP_MEM_M4(this.portNum) || !isStandaloneDongle(this.portNum)) {
			return false;
		}
		return true;
	}
}
