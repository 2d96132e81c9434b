/*
 * Checks the dongle's serial number against three encoded data files, mclang03.dll, mclang04.dll
 * and mclang05.dll, kept together in one folder. The constructor stores franchise, country and
 * serial in static fields and finds that folder. Each public getter runs its check once and caches
 * the answer in static fields shared by every instance, so a later construction with other values
 * gets the earlier answers. Each file starts with a 112-byte header of eight fields followed by
 * 8216-byte blocks of serial lists, and every field is decoded by stripping padding and flipping
 * each byte's high bit.
 */
package au.com.obbetix.localsecurity;

import au.com.obbetix.globalization.Country;
import au.com.obbetix.localsecurity.exceptions.CurrentApplicationOutOfDateException;
import au.com.obbetix.localsecurity.exceptions.LicenseValidationFileNotFoundException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityLicenseIsNotValidException;
import au.com.obbetix.util.CRC32Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LicenseVaildation {
	protected static Logger log = Logger.getLogger(LicenseVaildation.class);

	/**
	 * These are the three data files; fileName03 also marks the folder that getFilePath searches
	 * for.
	 */
	private static final String fileName03 = "mclang03.dll";
	private static final String fileName04 = "mclang04.dll";
	private static final String fileName05 = "mclang05.dll";
	/**
	 * A serial is listed as ",serial," or, in the mclang05 list, as ",serial/" followed by dealer
	 * text up to the next comma.
	 */
	private static final String serialNumberDelim = ",";
	private static final String serialNumberAppDelim = "/";
	/**
	 * Equals the summed sizes of the eight header fields read below: 8+8+16+16+8+16+16+24.
	 */
	private static final int headerLength = 112;
	/**
	 * Size of each decoded serial-list block; trailing bytes that fall short of a full block are
	 * never read.
	 */
	private static final int defaultReadingLength = 8216;
	
	private static boolean isValid = false;
	private static boolean isDMSEnabled = false;
	private static boolean willDeactivated = false;
	private static boolean isValidationDone = false;
	private static boolean isDMSEnabledDone = false;
	private static boolean willDeactivatedDone = false;
	private static boolean isDisabledDongleFileValidDate = false;
	private static boolean isDisabledDongleFileValidDateDone = false;
	private static String path = null;
    private static String country = null;
	private static String franchise = null;
	private static String serialNumber = null;

	/**
	 * Validate.notEmpty rejects a null or empty argument with IllegalArgumentException before any
	 * static field changes. Throws LicenseValidationFileNotFoundException when no folder holding
	 * mclang03.dll is found.
	 */
	public LicenseVaildation(String franchise, String country, String serialNumber) {
		Validate.notEmpty(country);
		Validate.notEmpty(franchise);
		Validate.notEmpty(serialNumber);

		LicenseVaildation.country = country;
		LicenseVaildation.franchise = franchise;
		LicenseVaildation.serialNumber = serialNumber;
		
		LicenseVaildation.path = getFilePath();

		if(StringUtils.isEmpty(path)) {
			log.warn("The validation files are not found, please check your installation!");
			throw new LicenseValidationFileNotFoundException("mc-lang03");
		}
	}
	
	public boolean getIsSerialNumberValid() {
		// If the check throws, the Done flag stays false, so the next call checks again; the same
		// holds for the other three getters.
		if (!isValidationDone) {
			// isSerialNumberValid throws instead of returning false, so this getter only ever
			// returns true or throws.
			isValid = isSerialNumberValid();
			isValidationDone = true;
		}
		
		log.info("The license is valid:" + isValid);

		return isValid;
	}
	
	public boolean getWillLicenseDeactivatedNextMonth() {
		if (!willDeactivatedDone) {
			willDeactivated = willLicenseDeactivatedNextMonth();
			willDeactivatedDone = true;
		}
		
		log.info("License will deactivated next month:" + willDeactivated);

		return willDeactivated;
	}
	
	public boolean isDisabledDongleFileValidDate() {
		if (!isDisabledDongleFileValidDateDone) {
			isDisabledDongleFileValidDate = checkDisabledDongleFileValidDate();
			isDisabledDongleFileValidDateDone = true;
		}

		log.info("Disable dongle file expired:" + isDisabledDongleFileValidDate);

		return isDisabledDongleFileValidDate;
	}

	public boolean getIsReynoldsDMSEnabled() {
		if (!isDMSEnabledDone) {
			isDMSEnabled = isReynoldsDMSEnabled();
			isDMSEnabledDone = true;
		}
		
		log.info("DMS is enabled:" + isDMSEnabled);

		return isDMSEnabled;
	}

	private boolean isSerialNumberValid() {
		if (!new File(path + File.separator + fileName03).exists()) {
			throw new LicenseValidationFileNotFoundException("mc-lang03");
		}
		
		String filePath03 = path + File.separator + fileName03;
		boolean isValid = isSerialNumberOk(filePath03);

		if (!isValid) {
			throw new LocalSecurityLicenseIsNotValidException();
		}

		return isValid;
	}

	private boolean willLicenseDeactivatedNextMonth() {
		if (!new File(path + File.separator + fileName04).exists()) {
			throw new LicenseValidationFileNotFoundException("mc-lang04");
		}
		
		String filePath04 = path + File.separator + fileName04;
		// 04 serial numbers are disabled, but not 03, then it should be true
		boolean isSerialNumberNotFound = isSerialNumberOk(filePath04);
		// True only when isSerialNumberOk returns false for mclang04, which happens when its CRC
		// is zero, its header checksum or version fails, or it cannot be read; a date outside the
		// valid range throws instead.
		boolean willDeactivated = !isSerialNumberNotFound;

		if (willDeactivated && log.isDebugEnabled()) {
			log.debug("Our records indicate that you have recently cancelled Microcat.");
			log.debug("If you wish to continue using Microcat and the dongle next month, please contact the Microcat Customer Service Centre immediately.");
		}

		return willDeactivated;
	}
	
	/**
	 * Returns true only when both mclang03 and mclang04 pass the CRC check and have effective and
	 * expiry dates that bracket today. An out-of-range date in either file is caught here and
	 * gives false, while a missing file still throws.
	 */
	private boolean checkDisabledDongleFileValidDate() { // mclang03.dll and mclang04.dll
		try {
			if (!new File(path + File.separator + fileName03).exists()) {
				throw new LicenseValidationFileNotFoundException("mc-lang03");
			}

			String filePath03 = path + File.separator + fileName03;
			
			if (!isDisabledDongleFileValidDateOk(filePath03)) {
				return false;
			}
			
			if (!new File(path + File.separator + fileName04).exists()) {
				throw new LicenseValidationFileNotFoundException("mc-lang04");
			}
			
			String filePath04 = path + File.separator + fileName04;
			
			return isDisabledDongleFileValidDateOk(filePath04);
		} catch (CurrentApplicationOutOfDateException e) {
			return false;
		}
	}
	
	private boolean isReynoldsDMSEnabled() {
		if (!new File(path + File.separator + fileName05).exists()) {
			throw new LicenseValidationFileNotFoundException("mc-lang05");
		}
		
		String filePath05 = path + File.separator + fileName05;
		// Passing fileName05 switches checkBadSerialNumber to the dealer-aware rules. DMS counts
		// as enabled when isSerialNumberOk returns false, for example when the serial is listed as
		// ",serial," or as ",serial/" without this franchise.
		boolean isSerialNumberNotFound = isSerialNumberOk(filePath05, fileName05);
		
		return !isSerialNumberNotFound;
	}

	private boolean isSerialNumberOk(String filePath) {
		return isSerialNumberOk(filePath, "");
	}

	private boolean isDisabledDongleFileValidDateOk(String filePath) { // mclang03.dll and mclang04.dll
		byte[] encKey = new byte[16];
		byte[] encDate = new byte[16];
		byte[] encBlank = new byte[24];
		byte[] encVersion = new byte[8];
		byte[] encCheckSum = new byte[8];
		byte[] encRelMonth = new byte[8];
		byte[] encExpiryDate = new byte[16];
		byte[] encEffectiveDate = new byte[16];

		try {
			CRC32Utils crc32Utils = new CRC32Utils();
			// A zero CRC from getFileCRC rejects the file before it is opened.
			long fileCheckSum = crc32Utils.getFileCRC(filePath, headerLength);

			if (fileCheckSum == 0) {
				return false;
			}

			FileInputStream inputStream = new FileInputStream(filePath);
			BufferedInputStream binInput = new BufferedInputStream(inputStream);

			// The header fields must be read in this order to match their positions in the file;
			// only the two dates are decoded here.
			binInput.read(encVersion);
			binInput.read(encCheckSum);
			binInput.read(encKey);
			binInput.read(encDate);
			binInput.read(encRelMonth);
			binInput.read(encEffectiveDate);
			binInput.read(encExpiryDate);
			binInput.read(encBlank);

			String effectiveDate = decryptData(encEffectiveDate);
			String expiryDate = decryptData(encExpiryDate);
			
			// isValidDate either returns true or throws CurrentApplicationOutOfDateException,
			// which the caller catches.
			return isValidDate(effectiveDate, expiryDate);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage() + " - The file is not found ..." + filePath);
		} catch (IOException ioe) {
			log.error(ioe.getMessage() + " - Unable to read the file ..." + filePath);
		}
		
		return false;
	}
	
	private boolean isSerialNumberOk(String filePath, String fileName) {
		byte[] encKey = new byte[16];
		byte[] encDate = new byte[16];
		byte[] encBlank = new byte[24];
		byte[] encVersion = new byte[8];
		byte[] encCheckSum = new byte[8];
		byte[] encRelMonth = new byte[8];
		byte[] encExpiryDate = new byte[16];
		byte[] encEffectiveDate = new byte[16];

		try {
			CRC32Utils crc32Utils = new CRC32Utils();
			long fileCheckSum = crc32Utils.getFileCRC(filePath, headerLength);

			if (fileCheckSum == 0) {
				return false;
			}

			FileInputStream inputStream = new FileInputStream(filePath);
			BufferedInputStream binInput = new BufferedInputStream(inputStream);

			// read header
			binInput.read(encVersion);
			binInput.read(encCheckSum);
			binInput.read(encKey);
			binInput.read(encDate);
			binInput.read(encRelMonth);
			binInput.read(encEffectiveDate);
			binInput.read(encExpiryDate);
			binInput.read(encBlank);

			String version = decryptData(encVersion);
			String fileCheckSumString = decryptData(encCheckSum);
			String effectiveDate = decryptData(encEffectiveDate);
			String expiryDate = decryptData(encExpiryDate);
			
			// serial number rows
			if (doesFileValid(fileCheckSumString, fileCheckSum, version, effectiveDate, expiryDate)) {
				// The block count is available() divided by 8216, rounded down; for example, 20000
				// gives 2 blocks, and the last 3568 bytes are skipped.
				int bufferSize = binInput.available();
				int readingCounter = (bufferSize / defaultReadingLength);
				
				// Blocks are searched one by one and the first definite answer decides; if no
				// block lists the serial, the file is accepted with true.
				for (int counter = 0; counter < readingCounter; counter++) {
					byte[] encBuffer = new byte[defaultReadingLength];
					binInput.read(encBuffer);

					String serialNumbers = decryptData(encBuffer);
					int isBadNumber = checkBadSerialNumber(franchise, fileName, serialNumber, serialNumbers);

					if (isBadNumber != -1) { // a good or bad number found
						return (isBadNumber == 0) ? false : true;
					}
				}
				
				return true;
			}
		} catch (FileNotFoundException e) {
			log.error(e.getMessage() + " - The file is not found ..." + filePath);
		} catch (IOException ioe) {
			log.error(ioe.getMessage() + " - Unable to read the file ..." + filePath);
		}
		
		return false;
	}

	private boolean doesFileValid(String fileCheckSumString, long fileCheckSum, String version, String effectiveDate, String expiryDate) {
		boolean result;
		
		// The decoded header checksum must equal the computed CRC, and the decoded version must be
		// "1.00", ignoring case.
		if(Long.parseLong(fileCheckSumString) == fileCheckSum && version.equalsIgnoreCase("1.00")) {
			if (!isValidDate(effectiveDate, expiryDate)) {
				result = false; // not in the valid date range
			} else {
				result = true;
			}
		} else {
			result= false; // invalid checksum or version
		}
		
		return result;
	}
	
	/**
	 * Example with serial 123 and dealer HYW: for mclang05, a list holding ",123," gives 0, one
	 * holding ",123/HYW," gives 1, and ",123/XX," gives 0. For the other files, ",123," gives 1
	 * and anything else gives -1.
	 */
	private int checkBadSerialNumber(String dealer, String fileName, String serial, String listOfNumbers) {
		// -1 not found, 0 found in bad numbers, 1 found with matched dealer
		String searchOption_1 = serialNumberDelim + serial + serialNumberDelim;
		String searchOption_2 = serialNumberDelim + serial + serialNumberAppDelim;
		int result;
		
		if (fileName.equalsIgnoreCase(fileName05)) {
			if (listOfNumbers.contains(searchOption_1)) {
				// bad number from mclang05.dll
				result = 0;
			} else if (listOfNumbers.contains(searchOption_2)) {
				int start = listOfNumbers.indexOf(searchOption_2);
				// The entry runs from its leading comma to the next comma. The dealer is matched
				// only in all-upper or all-lower form, so "Hyw" in the list would not match dealer
				// HYW.
				int end = listOfNumbers.indexOf(serialNumberDelim, start + 1);
				String subString = listOfNumbers.substring(start, end);
				
				if (subString.contains(dealer.toUpperCase()) || subString.contains(dealer.toLowerCase())) {
					result = 1;
				} else {
					result = 0; // badNumber
				}
			} else {
				result = -1; // not found
			}
		} else {
			// either exist OR not from 03 or 04
			if (listOfNumbers.contains(searchOption_1)) {
				// found
				result = 1;
			}	else {
				// not found
				result = -1;
			}
		}

		return result;
	}
	
	/**
	 * Dates are yyyyMMdd and parse to midnight at the start of that day. The license is current
	 * when the effective date is not after now and the expiry date is after now. For the India
	 * country code, expiry moves 30 days later, so an expiry seven days ago still passes for 23
	 * more days. Otherwise the method throws; it never returns false.
	 */
	private boolean isValidDate(String dateString1, String dateString2){
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
		DateTime effectiveDate = fmt.parseDateTime(dateString1);
		DateTime expiryDate = fmt.parseDateTime(dateString2);
		DateTime currentDate = new DateTime();

		if (Country.INDIA.getA2().equalsIgnoreCase(country)) {
			expiryDate = expiryDate.plusDays(30);
		}

		if (effectiveDate.isBefore(currentDate) || effectiveDate.equals(currentDate)) {
			if(expiryDate.isAfter(currentDate)){
				return true;
			}
		}
		
		throw new CurrentApplicationOutOfDateException();
	}

	private String decryptData(byte[] data) {
		byte[] result = unPadMessage(data);

		return swapBits(result);
	}

	private byte[] unPadMessage(byte[] data) {
		Validate.notNull(data, "data cannot be null");

		if (data.length == 0) {
			return data;
		}

		// The first byte is the pad count, with 0xFF meaning none; the result drops that byte and
		// the pad bytes at the end. Example: 16 bytes with a first byte of 3 give the 12 bytes at
		// positions 1 to 12.
		int bytePadCount = data[0] & 0xFF;

		if (bytePadCount == 0xFF) { // 255 hex value
			bytePadCount = 0;
		}
		
		if (bytePadCount > data.length - 1) {
			throw new IllegalArgumentException("invalid message format");
		}

		byte[] result = new byte[data.length - 1 - bytePadCount];

		System.arraycopy(data, 1, result, 0, result.length);

		return result;
	}

	private String swapBits(byte[] data) {
		Validate.notNull(data, "data cannot be null");

		StringBuilder result = new StringBuilder();
		
		for (int i = 0; i < data.length; i++) {
			int seed = data[i] & 0xFF;

			// Both branches add 128 modulo 256, which flips the high bit: 49 becomes 177 and 177
			// becomes 49. Each byte becomes one char, so the output length equals the input
			// length.
			if (seed < 128) {
				seed = 256 - (128 - seed);
			} else {
				seed -= 128;
			}

			char ch = (char) seed;

			result.append(ch);
		}

		return result.toString();
	}
	
	/**
	 * Search order: first the working directory and its parents, then catalina.home and its
	 * parents when that property is set, then the root of the C drive. Any exception gives null.
	 */
	private String getFilePath() {
		String filePath = null;
		
		try {
			filePath = getFilePath(new File(".").getCanonicalFile());
			
			if (StringUtils.isEmpty(filePath)) {
				String tomcatPath = System.getProperty("catalina.home");
				
				if(StringUtils.isNotEmpty(tomcatPath)) {
					filePath = getFilePath(new File(tomcatPath).getCanonicalFile());
				}

				if (StringUtils.isEmpty(filePath)) {
					String temp = "c:\\";
					
					if (new File(temp + fileName03).exists()) {
						log.debug("The validation files are on C: drive.");
						filePath = temp;
					} else {
						filePath = null;
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			filePath = null;
		}
		
		return filePath;
	}

	private String getFilePath(File directory) {
		File temp = directory; // just keep the directory pointer

		try {// check dll file on the dir that current running on
			// Climbs one parent at a time up to the file-system root, returning the first absolute
			// path that holds mclang03.dll.
			while (directory != null) {
				if (directory != null && new File(directory + File.separator + fileName03).exists()) {
					// found the validation files
					log.debug("The files are on: " + directory.getAbsolutePath());

					return directory.getAbsolutePath();
				} else {
					// keep trying upper directory one level
					directory = directory.getParentFile();
				}
			}
		} catch (Exception e) {
			log.error(e);
		}

		log.warn("Failed to find the validation files folder on directory:" + temp.getAbsolutePath());

		return null;
	}
}
