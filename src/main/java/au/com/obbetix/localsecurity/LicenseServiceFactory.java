/*
 * Chooses and initialises the LicenseService that answers for the licence device. The type
 * configured in LocalSecuritySettings is tried first. If it yields nothing, HASP, MAS, Microguard
 * and HASP_SPECIFIC are probed in that order, and the first service whose initialise returns true
 * is used; if none succeeds the result is null. Each probe builds a fresh service and turns any
 * exception into a logged null, so one failed device never stops the search.
 */
package au.com.obbetix.localsecurity;

import au.com.obbetix.localsecurity.dongle.DongleLicenseService;
import au.com.obbetix.localsecurity.mas.MASLicenseService;

import org.apache.log4j.Logger;

public class LicenseServiceFactory {
    private static Logger log = Logger.getLogger(LicenseServiceFactory.class);

    /**
     * A configured type that fails is probed again in the fallback chain: for example, a
     * configured MAS whose initialise fails runs HASP, then MAS again, then Microguard, then
     * HASP_SPECIFIC.
     */
    public final static LicenseService getLicenseService() {
        LicenseService licenseService = null;
        LocalSecurityType securityType = LocalSecuritySettings.getInstance().getSecurityType();

        licenseService = getLicenseService(securityType);
        if(licenseService == null) {
            licenseService = getHaspLicenseService(LocalSecurityType.HASP);
            if(licenseService == null) {
                licenseService = getMASLicenseService();
                if(licenseService == null) {
                    licenseService = getMicroguardLicenseService();

                    if(licenseService == null) {
                        licenseService = getHaspLicenseService(LocalSecurityType.HASP_SPECIFIC);
                    }
                }
            }
        }

        return licenseService;
    }

    private static LicenseService getLicenseService(LocalSecurityType security) {
        switch(security) {
            case MICROGUARD: return getMicroguardLicenseService();
            case MAS:        return getMASLicenseService();
            case HASP:       return getHaspLicenseService(LocalSecurityType.HASP);
            case HASP_SPECIFIC: return getHaspLicenseService(LocalSecurityType.HASP_SPECIFIC);
            // Any other type returns null, which sends the caller into the full fallback chain.
            default: return null;
        }
    }

    private static LicenseService getMicroguardLicenseService() {
        try {
            LicenseService licenseService = new DongleLicenseService();
            // Microguard and both HASP kinds share DongleLicenseService, so the selected type is
            // set before initialise, and that setting is what tells these probes apart.
            licenseService.setSelectedLocalSecurity(LocalSecurityType.MICROGUARD);

            if (licenseService.initialise()) {
                log.debug("Microguard dongle is found.");
                return licenseService;
            }
        } catch (Exception e) {
            log.error(e, e);
        }

        log.warn("No Microguard dongle found.");
        return null;
    }
    
    private static LicenseService getMASLicenseService() {
        try {
            LicenseService licenseService = new MASLicenseService();

            if (licenseService.initialise()) {
                log.debug("MAS is found.");
                return licenseService;
            }
        } catch (Exception e) {
            log.error(e, e);
        }

        log.warn("No MAS found.");
        return null;
    }
    
    private static LicenseService getHaspLicenseService(LocalSecurityType securityType) {
        try {
            LicenseService licenseService = new DongleLicenseService();
            licenseService.setSelectedLocalSecurity(securityType);

            if (licenseService.initialise()) {
                log.debug("HASP dongle is found. TYPE:" + securityType.toString());
                return licenseService;
            }
        } catch (Exception e) {
            log.error(e, e);
        }

        log.warn("No HASP dongle found. TYPE:"+ securityType.toString());
        return null;
    }
}
