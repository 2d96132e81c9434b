package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.localsecurity.LicenseService;
import au.com.obbetix.localsecurity.LicenseVaildation;
import au.com.obbetix.localsecurity.LocalSecurityManager;
import au.com.obbetix.localsecurity.LocalSecuritySettings;
import au.com.obbetix.localsecurity.LocalSecurityType;
import au.com.obbetix.localsecurity.mas.exceptions.LocalSecurityUnknownHostException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Hands out the licences of a licence server (MAS): found at the address saved in the settings,
 * else by UDP broadcast. Each acquired licence keeps its own connection, which holds its logon
 * session on the server.
 */
public class MASLicenseService implements LicenseService {

    private MASSecurity masSecurity;
    private String masAddress;
    private int masPort;
    private MASLicenseProfile licenseProfile;
    private LicenseVaildation licenseValidation;
    /**
     * Maps each licence handle (the server's session id) to the client that holds it.
     */
    private Map<String, CurrentMASClient> clients = new HashMap<String, CurrentMASClient>();

    @Override
    public long getSerialNumber() {
        return licenseProfile != null ? licenseProfile.getSerialNumber() : masSecurity.getSerialNumber();
    }

    @Override
    public LocalSecurityType getSecurityType() {
        return LocalSecurityType.MAS;
    }

    @Override
    public boolean isReynoldsDMSEnabled() {
        return licenseProfile != null && getLicenseValidation().getIsReynoldsDMSEnabled();
    }

    @Override
    public boolean willLicenseDeactivatedNextMonth() {
        return licenseProfile != null && getLicenseValidation().getWillLicenseDeactivatedNextMonth();
    }

    @Override
    public boolean isDisabledDongleFileValidDate() {
        return new LicenseVaildation("N/A", "N/A", "N/A").isDisabledDongleFileValidDate();
    }

    /**
     * Tries the saved address first, then the one that the UDP broadcast finds. A server found is
     * saved in the settings as the MAS type with its address and port.
     */
    @Override
    public boolean initialise() {
        synchronized (this) {
            try {
                LocalSecuritySettings settings = LocalSecuritySettings.getInstance();
                masAddress = settings.getMASIPAddress();
                masPort = settings.getMASPort();
                masSecurity = findServer(masAddress, masPort);
                if (masSecurity == null && MASUDPBroadcast.getInstance().isMASOnLine()) {
                    masAddress = MASUDPBroadcast.getInstance().getMASIPAddress();
                    masPort = MASUDPBroadcast.getInstance().getMASPort();
                    masSecurity = findServer(masAddress, masPort);
                }
                if (masSecurity == null) {
                    return false;
                }
                settings.setSecurityType(LocalSecurityType.MAS);
                settings.setMASIPAddress(masAddress);
                settings.setMASPort(masPort);
                settings.save();
                return true;
            } catch (Exception exception) {
                log.debug(exception);
                return false;
            }
        }
    }

    private MASSecurity findServer(String address, int port) {
        if (StringUtils.isEmpty(address)) {
            return null;
        }
        try {
            return new MASSecurity(address, port);
        } catch (LocalSecurityUnknownHostException exception) {
            log.info("No MAS at " + address + ":" + port);
            return null;
        }
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            for (CurrentMASClient client : clients.values()) {
                client.getMASClient().disconnect();
            }
            clients.clear();
            licenseProfile = null;
            licenseValidation = null;
        }
    }

    /**
     * Needs the franchise's profile first, which sets the profile id that the logon sends. An
     * empty string means no licence.
     */
    @Override
    public String acquireLicense(String franchiseCode, String sessionId, String ipAddress) {
        synchronized (this) {
            try {
                if (getLicenseProfile(franchiseCode, "") == null) {
                    return "";
                }
                CurrentMASClient client = new CurrentMASClient(masAddress, masPort, sessionId, ipAddress);
                String licenseId = masSecurity.consumeLicense(client);
                if (StringUtils.isNotEmpty(licenseId)) {
                    clients.put(licenseId, client);
                    return licenseId;
                }
            } catch (Exception exception) {
                log.debug(exception);
            }
            return "";
        }
    }

    /**
     * The profile is kept for its franchise; one whose serial number the validation files refuse
     * is dropped, as for a dongle. Failures give null.
     */
    @Override
    public MASLicenseProfile getLicenseProfile(String franchiseCode, String licenseId) {
        synchronized (this) {
            try {
                if (licenseProfile == null || !licenseProfile.getFranchise().equalsIgnoreCase(franchiseCode)) {
                    licenseValidation = null;
                    licenseProfile = masSecurity.getLicenseProfile(franchiseCode);
                    if (!getLicenseValidation().getIsSerialNumberValid()) {
                        licenseProfile = null;
                    }
                }
                return licenseProfile;
            } catch (Exception exception) {
                log.debug(exception);
                licenseProfile = null;
                return null;
            }
        }
    }

    private LicenseVaildation getLicenseValidation() {
        if (licenseValidation == null) {
            licenseValidation = new LicenseVaildation(licenseProfile.getFranchise(), licenseProfile.getMarket().getA2(), String.valueOf(licenseProfile.getSerialNumber()));
        }
        return licenseValidation;
    }

    /**
     * Closing the licence's connection ends its logon session on the server.
     */
    @Override
    public boolean releaseLicense(String licenseId) {
        synchronized (this) {
            CurrentMASClient client = clients.remove(licenseId);
            if (client == null) {
                return false;
            }
            client.getMASClient().close();
            return true;
        }
    }

    /**
     * True while the licence is held and its connection is open. A lost connection revokes every
     * held licence through the listeners and disconnects, as a lost dongle does.
     */
    @Override
    public boolean renewLicense(String licenseId) {
        synchronized (this) {
            CurrentMASClient client = clients.get(licenseId);
            if (client == null) {
                return false;
            }
            if (client.getMASClient().isConnected()) {
                return true;
            }
            for (String id : clients.keySet()) {
                LocalSecurityManager.notifyLicenseRevocation(id);
            }
            disconnect();
            return false;
        }
    }

    /**
     * The licence server is the only type this service serves.
     */
    @Override
    public void setSelectedLocalSecurity(LocalSecurityType newSecurity) {
    }
}
