/*
 * Abstract base for hardware key drivers. Each subclass reports whether a key is present, its
 * serial number and live status, and reads a license profile for a franchise. A static field
 * shared by all subclasses holds the key type, which the services read to pick a driver.
 */
package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.localsecurity.LocalSecurityFranchise;
import au.com.obbetix.localsecurity.LocalSecurityType;

import org.apache.log4j.Logger;

public abstract class Dongle
{
    protected static Logger log = Logger.getLogger(Dongle.class);
    protected static LocalSecurityType localSecurityType = LocalSecurityType.NONE;

    protected abstract boolean exists();
    
    protected abstract long getSerialNumber();
    
    protected abstract boolean getCurrentStatus();
    
    protected abstract DongleLicenseProfile read(LocalSecurityFranchise localSecurityFranchise);
}
