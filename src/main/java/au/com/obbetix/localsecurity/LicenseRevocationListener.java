/*
 * Callback interface whose one method, licenseRevoked, receives a license handle string.
 */
package au.com.obbetix.localsecurity;

public interface LicenseRevocationListener {
	public void licenseRevoked(String licenseHandle);
}
