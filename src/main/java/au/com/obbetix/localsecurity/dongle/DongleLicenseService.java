/*
 * Implements the license service on top of the HASP and MicroGuard key drivers. initialise
 * searches for a key and, on success, saves the detected type to settings. acquireLicense and
 * getLicenseProfile read and validate the profile for a franchise on first use, then hand out
 * random UUID seat tokens up to the profile's license count. renewLicense checks the key again
 * and, if it is gone, notifies every token holder of revocation and clears the state. The profile,
 * token map and type are static and shared by all instances, while locking is per instance.
 */
package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.localsecurity.LicenseService;
import au.com.obbetix.localsecurity.LicenseVaildation;
import au.com.obbetix.localsecurity.LocalSecurityFranchise;
import au.com.obbetix.localsecurity.LocalSecurityManager;
import au.com.obbetix.localsecurity.LocalSecuritySettings;
import au.com.obbetix.localsecurity.LocalSecurityType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DongleLicenseService implements LicenseService
{
    /**
     * Each existence search calls the driver's exists up to this many times and stops at the first
     * success, so with 1 it makes a single attempt.
     */
    private static int haspTryCount = 1;
    private static int microguardTryCount = 1;

    /**
     * Result of the last search; connected() uses it to choose between a full search and a cheaper
     * live status query.
     */
    private static boolean dongleConnected = false;
    /**
     * Cached profile. Null means it has not been read yet or was discarded after an error, and the
     * next isLicenseProfileValid call reads the key again.
     */
    private static DongleLicenseProfile licenseProfile = null;
    /**
     * This class's copy of the key type, assigned only in the fallback branch of exists and reset
     * to NONE by disconnect. Driver selection reads Dongle.localSecurityType instead.
     */
    private static LocalSecurityType localSecurityType = LocalSecurityType.NONE;
    /**
     * Maps each issued seat token to "sessionId|ipAddress". Its size is compared with the
     * profile's license count to cap concurrent seats.
     */
    private static Map <String, String> userList = new HashMap <String, String>();

    private Dongle haspDongle = new HASPDongle();
    /**
     * Built from the profile's franchise, market A2 code and serial. The DMS and deactivation
     * checks create it on first use, and readDongle replaces it each time it reads a profile.
     */
    private LicenseVaildation licenseValidation = null;
    private Dongle microGuardDongle = new MicroGuardDongle();
    /**
     * One-shot preference that exists consumes when no key type is known yet; it is reset to NONE
     * after use.
     */
    private LocalSecurityType selectedLocalSecurity = LocalSecurityType.NONE;

    /**
     * Prefers the cached profile, whose licence id is its serial written with Long.toString, so
     * parsing it back gives the same number. Without a profile it asks the driver for the current
     * key type, and it returns 0 when the type is NONE.
     */
    @Override
    public long getSerialNumber()
    {
        long serialNumber = 0;

        if (licenseProfile != null)
        {
            serialNumber = Long.parseLong(licenseProfile.getLicenseId());
        }
        else
        {
            switch (Dongle.localSecurityType)
            {
                case HASP:
                case HASP_SPECIFIC:
                {
                    serialNumber = haspDongle.getSerialNumber();
                    break;
                }

                case MICROGUARD:
                {
                    serialNumber = microGuardDongle.getSerialNumber();
                    break;
                }
            }
        }

        return serialNumber;
    }

    @Override
    public LocalSecurityType getSecurityType()
    {
        return Dongle.localSecurityType;
    }

    /**
     * Returns false when no profile is cached. Otherwise it builds the validation once from the
     * profile and reuses it on later calls.
     */
    @Override
    public boolean isReynoldsDMSEnabled()
    {
        if (licenseProfile != null)
        {
            if (licenseValidation == null)
            {
                licenseValidation = new LicenseVaildation(licenseProfile.getFranchise(), licenseProfile.getMarket().getA2(), String.valueOf(licenseProfile.getSerialNumber()));
            }

            return licenseValidation.getIsReynoldsDMSEnabled();
        }
        else
        {
            return false;
        }
    }

    /**
     * Follows the same lazy pattern as isReynoldsDMSEnabled and shares the same validation object.
     */
    @Override
    public boolean willLicenseDeactivatedNextMonth()
    {
        if (licenseProfile != null)
        {
            if (licenseValidation == null)
            {
                licenseValidation = new LicenseVaildation(licenseProfile.getFranchise(), licenseProfile.getMarket().getA2(), String.valueOf(licenseProfile.getSerialNumber()));
            }

            return licenseValidation.getWillLicenseDeactivatedNextMonth();
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds a separate validation with fixed "N/A" arguments, so the result does not depend on
     * the cached profile or on a key being present.
     */
    @Override
    public boolean isDisabledDongleFileValidDate()
    {
        LicenseVaildation tempLicenseValidation = new LicenseVaildation("N/A", "N/A", "N/A");
        return tempLicenseValidation.isDisabledDongleFileValidDate();
    }

    /**
     * Searches for a key under the instance lock. Only on success is the detected type written to
     * settings and saved. Any exception is logged at debug level and reported as no key.
     */
    @Override
    public boolean initialise()
    {
        synchronized (this)
        {
            try
            {
                dongleConnected = exists();
                if (dongleConnected)
                {
                    LocalSecuritySettings.getInstance().setSecurityType(Dongle.localSecurityType);
                    LocalSecuritySettings.getInstance().save();
                }

                return dongleConnected;
            }
            catch (Exception exception)
            {
                DongleLicenseService.log.debug(exception);
                return false;
            }
        }
    }

    /**
     * Drops the cached profile and all seat tokens so the next acquire or profile request reads
     * the key again. It does not take the lock and leaves dongleConnected and
     * Dongle.localSecurityType unchanged.
     */
    @Override
    public void disconnect()
    {
        licenseProfile = null;
        userList.clear();
        localSecurityType = LocalSecurityType.NONE;
    }

    /**
     * Returns an empty string when the profile cannot be read, belongs to another franchise, or
     * every seat is taken. For example, with a license count of 2 and two tokens held, a third
     * call returns empty until one is released. An exception also discards the cached profile so
     * the next call reads the key again.
     */
    @Override
    public String acquireLicense(String franchiseCode, String sessionId, String ipAddress)
    {
        synchronized (this)
        {
            try
            {
                if (!DongleLicenseService.this.isLicenseProfileValid(franchiseCode))
                {
                    return "";
                }

                String uuid = UUID.randomUUID().toString();

                if (DongleLicenseService.userList.size() >= DongleLicenseService.licenseProfile.getNumberOfLicence())
                {
                    return "";
                }

                DongleLicenseService.userList.put(uuid, sessionId + "|" + ipAddress);

                return uuid;
            }
            catch (Exception exception)
            {
                DongleLicenseService.log.debug(exception);
                DongleLicenseService.licenseProfile = null;
                return "";
            }
        }
    }

    /**
     * The licenseId argument is not consulted: the cached profile is returned for any id as long
     * as its franchise matches franchiseCode.
     */
    @Override
    public DongleLicenseProfile getLicenseProfile(String franchiseCode, String licenseId)
    {
        synchronized (this)
        {
            try
            {
                if (!DongleLicenseService.this.isLicenseProfileValid(franchiseCode))
                {
                    return null;
                }

                return DongleLicenseService.licenseProfile;
            }
            catch (Exception exception)
            {
                DongleLicenseService.log.debug(exception);
                DongleLicenseService.licenseProfile = null;
                return null;
            }
        }
    }

    /**
     * Reads the key only when no profile is cached, first mapping the code to a franchise. A
     * cached profile for a different franchise is not read again, so calls for another franchise
     * return false until the cache is cleared. The franchise comparison ignores case.
     */
    private boolean isLicenseProfileValid(String franchiseCode)
    {
        if (DongleLicenseService.licenseProfile == null)
        {
            LocalSecurityFranchise franchise = LocalSecurityFranchise.mapFranchise(franchiseCode);
            DongleLicenseService.licenseProfile = DongleLicenseService.this.readDongle(franchise);
        }

        if ((DongleLicenseService.licenseProfile == null) ||
                (!DongleLicenseService.licenseProfile.getFranchise().equalsIgnoreCase(franchiseCode)))
        {
            return false;
        }

        return true;
    }

    /**
     * Removes the token if it is held. It returns false for an unknown token or when no profile is
     * cached, and it runs without the instance lock.
     */
    @Override
    public boolean releaseLicense(String licenseId)
    {
        if ((licenseProfile == null) || (userList.size() <= 0) || (!userList.containsKey(licenseId)))
        {
            return false;
        }

        userList.remove(licenseId);
        return true;
    }

    /**
     * Returns true only when the key is still present, a profile is cached and the token is held.
     * If the key is gone while tokens exist, every holder is notified of revocation before
     * disconnect empties the map. The loop must finish first, because disconnect clears the map
     * being iterated.
     */
    @Override
    public boolean renewLicense(String licenseId)
    {
        boolean returnValue = false;

        synchronized (this)
        {
            try
            {
                dongleConnected = this.connected();
                if ((dongleConnected) && (licenseProfile != null) && (userList.size() > 0) && (userList.containsKey(licenseId)))
                {
                    returnValue = dongleConnected;
                }

                if ((!dongleConnected) && (userList.size() > 0))
                {
                    for (String id : userList.keySet())
                    {
                        LocalSecurityManager.notifyLicenseRevocation(id);
                    }

                    this.disconnect();
                }
            }
            catch (Exception exception)
            {
                DongleLicenseService.log.debug(exception);
                dongleConnected = false;
            }
        }

        return returnValue;
    }

    @Override
    public void setSelectedLocalSecurity(LocalSecurityType selectedLocalSecurity)
    {
        this.selectedLocalSecurity = selectedLocalSecurity;
    }

    /**
     * Order of the search: a known key type in Dongle picks the driver. With no type, a pending
     * selection is used once and then cleared. Failing that, HASP is tried before MicroGuard, and
     * only this last path copies the type into this class's field.
     */
    private boolean exists()
    {
        switch (Dongle.localSecurityType)
        {
            case HASP:
            case HASP_SPECIFIC:
            {
                this.setHASPSearchOption(Dongle.localSecurityType);
                return this.isHASPExists();
            }

            case MICROGUARD:
            {
                return this.isMicroGuardExists();
            }

            default:
            {
                switch (this.selectedLocalSecurity)
                {
                    case HASP:
                    case HASP_SPECIFIC:
                    {
                        this.setHASPSearchOption(this.selectedLocalSecurity);
                        this.selectedLocalSecurity = LocalSecurityType.NONE;

                        return this.isHASPExists();
                    }

                    case MICROGUARD:
                    {
                        this.selectedLocalSecurity = LocalSecurityType.NONE;

                        return this.isMicroGuardExists();
                    }

                    default:
                    {
                        boolean isConnected = this.isHASPExists();
                        if (!isConnected)
                        {
                            isConnected = this.isMicroGuardExists();
                        }

                        localSecurityType = Dongle.localSecurityType;
                        return isConnected;
                    }

                }

            }

        }

    }

    /**
     * HASP_SPECIFIC selects the manual search, and every other type selects the automatic one. The
     * cast relies on haspDongle being created as a HASPDongle in its field initialiser.
     */
    private void setHASPSearchOption(LocalSecurityType type)
    {
        switch (type)
        {
            case HASP_SPECIFIC:
            {
                ((HASPDongle) this.haspDongle).setSearchOption(HASPDongle.SearchOptions.MANUALLY);
                break;
            }

            default:
            {
                ((HASPDongle) this.haspDongle).setSearchOption(HASPDongle.SearchOptions.Automatically);
                break;
            }

        }

    }

    /**
     * Stops at the first success or after haspTryCount attempts; with a count of 1, one failed
     * call returns false.
     */
    private boolean isHASPExists()
    {
        boolean isConnected = false;
        for (int i = 0; ((!isConnected) && (i < DongleLicenseService.haspTryCount)); i++)
        {
            isConnected = this.haspDongle.exists();
        }

        return isConnected;
    }

    /**
     * Same bounded retry as isHASPExists, limited by microguardTryCount.
     */
    private boolean isMicroGuardExists()
    {
        boolean isConnected = false;
        for (int i = 0; ((!isConnected) && (i < DongleLicenseService.microguardTryCount)); i++)
        {
            isConnected = this.microGuardDongle.exists();
        }

        return isConnected;
    }

    /**
     * After a failure a full search runs again; while the key is marked connected, only the
     * current driver's live status is queried.
     */
    private boolean connected()
    {
        return (!dongleConnected ? this.exists() : isDongleConnected());
    }

    /**
     * Returns false when the key type is NONE, since no case matches.
     */
    private boolean isDongleConnected()
    {
        boolean isConnected = false;
        switch (Dongle.localSecurityType)
        {
            case HASP:
            case HASP_SPECIFIC:
            {
                isConnected = this.haspDongle.getCurrentStatus();
                break;
            }

            case MICROGUARD:
            {
                isConnected = this.microGuardDongle.getCurrentStatus();
                break;
            }

        }

        return isConnected;
    }

    /**
     * Reads from the driver chosen by the key type and returns the profile only if its serial
     * passes validation, otherwise null. The local variable shadows the static cache, which the
     * caller sets from the return value. It also refreshes licenseValidation for the DMS and
     * deactivation checks.
     */
    private DongleLicenseProfile readDongle(LocalSecurityFranchise localSecurityFranchise)
    {
        DongleLicenseProfile returnLicenseProfile = null;
        DongleLicenseProfile licenseProfile = null;

        switch (Dongle.localSecurityType)
        {
            case HASP:
            case HASP_SPECIFIC:
            {
                licenseProfile = this.haspDongle.read(localSecurityFranchise);
                break;
            }

            case MICROGUARD:
            {
                licenseProfile = this.microGuardDongle.read(localSecurityFranchise);
                break;
            }

        }

        if (licenseProfile != null)
        {
            licenseValidation = new LicenseVaildation(licenseProfile.getFranchise(), licenseProfile.getMarket().getA2(), String.valueOf(licenseProfile.getSerialNumber()));
            if (licenseValidation.getIsSerialNumberValid())
            {
                returnLicenseProfile = licenseProfile;
            }

        }

        return returnLicenseProfile;
    }

}
