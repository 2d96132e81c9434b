package au.com.obbetix.localsecurity;

import org.apache.log4j.Logger;

public interface LicenseService {
	Logger log = Logger.getLogger(LicenseService.class);

	/**
	 * Current license serial number
	 */
	public long getSerialNumber();

	/**
	 * Gets the security type e.g. dongle/mas
	 */
	public LocalSecurityType getSecurityType();

	/**
	 * Evaluates if DMS is enabled in the license
	 */ 
	public boolean isReynoldsDMSEnabled();

	/**
	 * Evaluates if the license will be deactivated next month
	 */
	public boolean willLicenseDeactivatedNextMonth();
	
	/**
	 * Evaluates if the license is disabled and file valid date
	 */
	public boolean isDisabledDongleFileValidDate();

	/**
	 * Initialize this device
	 */
	public boolean initialise();

	/**
	 * Disconnect the physical dev
	 */
	public void disconnect();

	/**
	 * Acquires a license key for a particular dealer
	 */
	public String acquireLicense(String franchiseCode, String sessionId, String ipAddress);

	/**
	 * Gets LicenseProfile from dongle dev
	 */
	public LicenseProfile getLicenseProfile(String franchiseCode, String licenseId);

	/**
	 * Releases the license key that is being used by a particular dealer
	 */
	public boolean releaseLicense(String licenseId);

	/**
	 * Renews the license with well-formatted dongle info
	 */
	public boolean renewLicense(String licenseId);

	/**
	 * Sets the LicenseService's local security
	 * @param newSecurity
	 */
	public void setSelectedLocalSecurity(LocalSecurityType newSecurity);
}
