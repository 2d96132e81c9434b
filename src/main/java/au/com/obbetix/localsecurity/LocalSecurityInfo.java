package au.com.obbetix.localsecurity;

/**
 * The serial number and type of the licence source that LocalSecurityManager.getSecurityInfo
 * found.
 */
public class LocalSecurityInfo {
    private long serialNumber;
    private LocalSecurityType securityType;

    public LocalSecurityInfo(long serialNumber, LocalSecurityType securityType) {
        this.serialNumber = serialNumber;
        this.securityType = securityType;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public LocalSecurityType getSecurityType() {
        return securityType;
    }
}
