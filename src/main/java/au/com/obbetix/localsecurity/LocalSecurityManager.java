package au.com.obbetix.localsecurity;

import au.com.obbetix.localsecurity.exceptions.LocalSecurityInitialisationException;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class provides a pass thru interface to get a  license.
 *
 */
public class LocalSecurityManager {
    private static final Logger log = LogManager.getLogger(LocalSecurityManager.class);
    /**
     * The single instance holds the listener list and the lazily created service. Every public
     * method is static and goes through it.
     */
    private static final LocalSecurityManager instance=new LocalSecurityManager();
    private List< LicenseRevocationListener > revocationListeners = new Vector< LicenseRevocationListener >();
	private LicenseService service;

    private LocalSecurityManager(){}
    
    /**
	 * Whether the disabled dongle file has a valid date or not
	 * 
	 * @return Boolean indicator
	 */
    public static final boolean isDisabledDongleFileValidDate() {
    	// Every pass-through method throws LocalSecurityInitialisationException when no license
    	// service can be created.
    	return getLicenseService().isDisabledDongleFileValidDate();
	}    
    
    /**
     * Acquires a license.
     *
     * @param franchiseCode an identifier for what the license is for.
     * @param sessionId the identifier for whose session this is for.
     * @param ipAddress the ip address for who we are acquiring a license for.
     * @return the handle for the license.
     */
    public static final String acquireLicense( String franchiseCode, String sessionId, String ipAddress ){
        return getLicenseService().acquireLicense(franchiseCode, sessionId, ipAddress);
    }
    
    /**
     * Gets a license profile.
     *
     * @param franchiseCode an identifier for what the license is for.
     * @param licenseHandle the handle to the license.
     */
    public static final LicenseProfile getLicenseProfile( String franchiseCode, String licenseHandle ) {
        return getLicenseService().getLicenseProfile(franchiseCode, licenseHandle);
    }

    /**
     * Releases the license.
     *
     * @param licenseHandle the identifier for the license.
     * @return the result reported by the license service.
     */
    public static final boolean releaseLicense( String licenseHandle ){
        return getLicenseService().releaseLicense(licenseHandle);
    }

    /**
     * Renew the license.
     *
     * @param licenseHandle the identifier for the license.
     * @return the result reported by the license service.
     */
    public static final boolean renewLicense( String licenseHandle ){
        return getLicenseService().renewLicense(licenseHandle);
    }

    /**
     * Adds a listener for license revocation.
     *
     * @param listener the listener.
     */
    public static final void addLicenseListener( LicenseRevocationListener listener ){
        // Each listener is registered at most once, so repeated adds need only one remove.
        if (!instance.revocationListeners.contains(listener)){
            instance.revocationListeners.add(listener);
        }
    }

    /**
     * Removes a listener for license revocation.
     *
     * @param listener the listener.
     */
    public static final void removeLicenseListener( LicenseRevocationListener listener ){
        instance.revocationListeners.remove(listener);
    }

    /**
     * Notifies all the listeners that a license has been revoked.
     *
     * @param licenseHandle the identifier for the license.
     */
    public static final void notifyLicenseRevocation( String licenseHandle ){
        if (instance.revocationListeners != null){
            // Listeners are called in registration order. An exception from one is logged and the
            // rest are still notified.
            for (LicenseRevocationListener listener : instance.revocationListeners){
                try {
                    listener.licenseRevoked(licenseHandle);
                } catch (Exception e){
                    log.error(e,e);
                }
            }
        }
    }
    
    /**
     * Returns the serial number and type only when the service returns a profile for the
     * franchise. Otherwise it throws LocalSecurityInitialisationException rather than returning
     * null.
     */
    public static final LocalSecurityInfo getSecurityInfo(String franchiseCode) {
    	LocalSecurityInfo localSecurityInfo = null;
    	LicenseService service = getLicenseService();
    	if(service != null) {
    		//Pass through to check for null
    		LicenseProfile licenseProfile = getLicenseService().getLicenseProfile(franchiseCode, "");
    		if (licenseProfile != null) {
    			localSecurityInfo = new LocalSecurityInfo(service.getSerialNumber(), service.getSecurityType());
    		}
    	}
    	if (localSecurityInfo != null) return localSecurityInfo;
    	else throw new LocalSecurityInitialisationException("Failed to find a Licence Service!");
    }
    
    /**
     * The service is created on first use. If creation fails, it is logged and the field stays
     * null, so the next call tries again before throwing.
     */
    private static final LicenseService getLicenseService() {
    	if (instance.service == null) {
    		synchronized(instance) {
    			// Checked again inside the lock so that only one of several concurrent first
    			// callers creates the service.
    			if (instance.service == null) {
    				try{
    					instance.service = LicenseServiceFactory.getLicenseService();
    				} catch (Exception e) {
    					log.error(e,e);
    				}
    			}	
    		}		
    		if (instance.service == null) throw new LocalSecurityInitialisationException("Failed to find a Licence Service!");
    	}
    	return instance.service;
    }
}
