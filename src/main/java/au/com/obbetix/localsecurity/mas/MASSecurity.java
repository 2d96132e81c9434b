/*
 * Talks to a MAS server through a MASClient to check it answers, read the dealer's profile and
 * serial number, and log a client session on. Each exchange is a three-step handshake: a fixed
 * session-key string starts it, later requests echo the first parameter of the previous reply, and
 * each reply type is checked by isDealerResponseValid. getLicenseProfile stores the matched
 * profile ID in the static profileId, which getProfile and consumeLicense then send; until it
 * succeeds they send 0. Most failures surface as LocalSecurityMASConnectionException after
 * disconnecting; getDealerInfo and isServerExists instead log at debug.
 */
package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.localsecurity.LocalSecurityFranchise;
import au.com.obbetix.localsecurity.LocalSecurityType;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityFranchiseSupportException;
import au.com.obbetix.localsecurity.franchise.hyw.HYWCatalogueSupport;
import au.com.obbetix.localsecurity.franchise.hyw.HYWRegion;
import au.com.obbetix.localsecurity.franchise.hyw.HYWVehicleSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIACatalogueSupport;
import au.com.obbetix.localsecurity.franchise.kia.KIARegion;
import au.com.obbetix.localsecurity.mas.exceptions.LocalSecurityMASConnectionException;
import au.com.obbetix.localsecurity.mas.exceptions.LocalSecurityUnknownHostException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MASSecurity {

    private static Logger log = Logger.getLogger(MASSecurity.class);
    private static final String dealerNameKey = "name";
    private static final String dealerSerialNumberKey = "serial";
    private static final String firstLogInSessionKey = "CONNECT ONE";
    private static final String secondLogInSessionKey = "CONNECT TWO";
    private static final String thirdLogInSessionKey = "CONNECT THREE";
    private static final String firstProfilesSessionKey = "PROFILES CONNECT ONE";
    private static final String secondProfilesSessionKey = "PROFILES CONNECT TWO";
    private static final String thirdProfilesSessionKey = "PROFILES CONNECT THREE";
    private static final String firstDealerInfoSessionKey = "INFORMATION CONNECT ONE";
    private static final String secondDealerInfoSessionKey = "INFORMATION CONNECT TWO";
    private static final String thirdDealerInfoSessionKey = "INFORMATION CONNECT THREE";
    /**
     * Static, so one value is shared by every instance; assigned only in getLicenseProfile and
     * read when requesting the profile and building the logon key.
     */
    private static int profileId = 0;
    //constants
    private static final char separator = '|';
    private static final int masConcurrentLicence = 2;
    private static final String masMessageFormat = "2";
    /**
     * Cache filled by getDealerInfo under the name and serial keys; an empty map means no
     * successful fetch yet.
     */
    private Map<String, String> dealerInfo = new HashMap<String, String>();
    MASClient masClient;

    /**
     * Probes the server at once, so construction fails with LocalSecurityUnknownHostException,
     * after disconnecting, when the server does not answer REQ_TRY.
     */
    MASSecurity(String masAddress, int masPort) {
        masClient = new MASClient(masAddress, masPort);
        if (isServerExists() == false) {
            masClient.disconnect();
            throw new LocalSecurityUnknownHostException();
        }
    }

    /**
     * Sends REQ_TRY with parameter "8" and returns true only when a reply of the same type comes
     * back; any exception is logged at debug, the client disconnected and false returned.
     */
    private boolean isServerExists() {
        boolean result = false;
        try {
            if (masClient != null) {
                masClient.connect();
                if (masClient.isConnected()) {
                    MASMessage request = new MASMessage(MASMessage.MessageType.REQ_TRY, new String("8").getBytes());
                    MASMessage response = masClient.sendMessageAndWait(request);
                    masClient.close();
                    if (response != null && MASMessage.MessageType.REQ_TRY.equals(response.getMessageType())) {
                        result = true;
                    }
                }
            }
        } catch (Exception exception) {
            log.debug(exception.getMessage());
            masClient.disconnect();
        }
        return result;
    }

    /**
     * Rejects franchise codes that map to NONE, finds the profile ID whose record names this
     * franchise, then fetches and builds the profile. The catch replaces every exception,
     * including the LocalSecurityFranchiseSupportException thrown here and in getProfile, with
     * LocalSecurityMASConnectionException.
     */
    MASLicenseProfile getLicenseProfile(String franchiseCode) {
        try {
            if (LocalSecurityFranchise.NONE.equals(LocalSecurityFranchise.mapFranchise(franchiseCode))) {
                throw new LocalSecurityFranchiseSupportException(franchiseCode);
            }
            masClient.connect();
            if (!masClient.isConnected()) {
                throw new LocalSecurityMASConnectionException();
            }
            // Assigns the shared static field that getProfile reads next; 0 means no record
            // matched.
            profileId = getProfileID(franchiseCode);
            if (profileId == 0) {
                throw new LocalSecurityFranchiseSupportException();
            }
            MASLicenseProfile licenseProfile = getProfile(franchiseCode);
            masClient.close();
            return licenseProfile;
        } catch (Exception exception) {
            masClient.disconnect();
            throw new LocalSecurityMASConnectionException();
        }
    }

    /**
     * Uses a new MASClient for the connected client's server instead of the shared one, and on
     * success hands it to connectedClient still open.
     */
    String consumeLicense(CurrentMASClient connectedClient) {
        try {
            MASClient masCurrentClient = new MASClient(connectedClient.getServerIPAddress(), connectedClient.getServerPort());
            masCurrentClient.connect();
            if (!masCurrentClient.isConnected()) {
                throw new LocalSecurityMASConnectionException();
            }
            MASMessage request = new MASMessage(MASMessage.MessageType.REQ_LOGON, firstLogInSessionKey.getBytes());
            MASMessage response = masCurrentClient.sendMessageAndWait(request);
            // The first logon reply must be REQ_CALC; its first parameter is echoed in the second
            // request.
            isDealerResponseValid(response, MASMessage.MessageType.REQ_CALC);
            request = new MASMessage(MASMessage.MessageType.REQ_LOGON, secondLogInSessionKey.getBytes(), response.getParameters()[0]);
            response = masCurrentClient.sendMessageAndWait(request);
            isDealerResponseValid(response, MASMessage.MessageType.REQ_USER);
            String masKey = UUID.randomUUID().toString();
            // The name joins session ID and client IP with a hyphen; the key appends the fresh
            // UUID, profileId, concurrent-licence count and message format, all separated by '|',
            // e.g. "S-H|<uuid>|17|2|2" for session S, host H and profile 17.
            String name = connectedClient.getSessionId() + "-" + connectedClient.getClientIPAddress();
            String fieldsSeparator = String.valueOf(separator);
            String key = name + fieldsSeparator + masKey + fieldsSeparator + profileId + fieldsSeparator
                    + String.valueOf(masConcurrentLicence) + fieldsSeparator + masMessageFormat;
            request = new MASMessage(MASMessage.MessageType.REQ_LOGON, thirdLogInSessionKey.getBytes(), name.getBytes(), (key).getBytes());
            response = masCurrentClient.sendMessageAndWait(request);
            String sessionId;
            // A REQ_LICEXC reply skips validation and returns an empty string, storing nothing on
            // connectedClient; the empty result is the only sign of this case.
            if (!MASMessage.MessageType.REQ_LICEXC.equals(response.getMessageType())) {
                isDealerResponseValid(response, MASMessage.MessageType.REQ_LOGON);
                // The backslash escapes '|', which String.split treats as regex alternation; the
                // second field becomes the session ID, e.g. "a|b|c" gives "b".
                String[] keys = new String(response.getParameters()[0]).split("\\" + String.valueOf(separator));
                sessionId = keys[1];
                connectedClient.setMASKey(masKey);
                connectedClient.setLiveKey(sessionId);
                connectedClient.setMASClient(masCurrentClient);
            } else {
                sessionId = "";//LICEXC Exception
            }
            return sessionId;
        } catch (Exception exception) {
            // Any failure, including a reply lacking an expected field, is rethrown as
            // LocalSecurityMASConnectionException.
            throw new LocalSecurityMASConnectionException();
        }
    }

    /**
     * Fetches dealer info only while the cache is empty; if that fetch failed, the serial entry is
     * null and Long.parseLong throws NumberFormatException.
     */
    long getSerialNumber() {
        if (dealerInfo.size() == 0) {
            getDealerInfo();
        }
        return Long.parseLong(dealerInfo.get(dealerSerialNumberKey));
    }

    /**
     * Three-step dealer-info handshake; the format from the first reply's second parameter is
     * carried into the third request, whose reply holds the serial number at index 0 and the
     * dealer name at index 1. Errors are logged and swallowed before the cache is cleared, so any
     * earlier cache stays as it was.
     */
    private void getDealerInfo() {
        try {
            masClient.connect();
            if (!masClient.isConnected()) {
                throw new LocalSecurityMASConnectionException();
            }
            MASMessage request = new MASMessage(MASMessage.MessageType.REQ_GET_DEALERINFO, firstDealerInfoSessionKey.getBytes());
            MASMessage response = masClient.sendMessageAndWait(request);
            isDealerResponseValid(response, MASMessage.MessageType.REQ_INFO_HANDSHAKE1);
            byte[] messageFormat = response.getParameters()[1];
            request = new MASMessage(MASMessage.MessageType.REQ_GET_DEALERINFO, secondDealerInfoSessionKey.getBytes(), response.getParameters()[0]);
            response = masClient.sendMessageAndWait(request);
            isDealerResponseValid(response, MASMessage.MessageType.REQ_INFO_HANDSHAKE2);
            request = new MASMessage(MASMessage.MessageType.REQ_GET_DEALERINFO, thirdDealerInfoSessionKey.getBytes(), response.getParameters()[0], messageFormat);
            response = masClient.sendMessageAndWait(request);
            isDealerResponseValid(response, MASMessage.MessageType.REQ_GET_DEALERINFO);
            String serialNumber = new String(response.getParameters()[0]);
            String dealerName = new String(response.getParameters()[1]);
            dealerInfo.clear();
            dealerInfo.put(dealerNameKey, dealerName);
            dealerInfo.put(dealerSerialNumberKey, serialNumber);
            masClient.close();
        } catch (Exception exception) {
            log.debug(exception.getMessage());
            masClient.disconnect();
        }
    }

    /**
     * Returns normally only when the reply is non-null and of the expected type; otherwise
     * disconnects masClient and throws LocalSecurityMASConnectionException.
     */
    private void isDealerResponseValid(MASMessage response, MASMessage.MessageType messageType) {
        if (response != null && messageType.equals(response.getMessageType())) {
        } else {
            masClient.disconnect();
            throw new LocalSecurityMASConnectionException();
        }
    }

    /**
     * Runs the profiles handshake; the final reply holds a per-record field count at index 0, then
     * records of that many fields with the profile ID at offset 0 and a franchise code at offset
     * 2.
     */
    private int getProfileID(String franchiseCode) {
        MASMessage request = new MASMessage(MASMessage.MessageType.REQ_GET_PROFILES, firstProfilesSessionKey.getBytes());
        MASMessage response = masClient.sendMessageAndWait(request);
        isDealerResponseValid(response, MASMessage.MessageType.REQ_PROFILES_HANDSHAKE1);
        byte[] microcatMessageFormat = response.getParameters()[1];
        request = new MASMessage(MASMessage.MessageType.REQ_GET_PROFILES, secondProfilesSessionKey.getBytes(), response.getParameters()[0]);
        response = masClient.sendMessageAndWait(request);
        isDealerResponseValid(response, MASMessage.MessageType.REQ_PROFILES_HANDSHAKE2);
        request = new MASMessage(MASMessage.MessageType.REQ_GET_PROFILES, thirdProfilesSessionKey.getBytes(), response.getParameters()[0], microcatMessageFormat);
        response = masClient.sendMessageAndWait(request);
        isDealerResponseValid(response, MASMessage.MessageType.REQ_GET_PROFILES);
        // Shadows the static field; the caller stores the returned value there.
        int profileId = 0;

        int fieldsCount = Integer.parseInt(new String(response.getParameters()[0]));
        // Walks records by stride, matching case-insensitively; with parameters
        // "3","11","x","ABC","12","y","DEF" and franchise "def", i=1 compares "ABC" and fails, i=4
        // matches "DEF" and returns 12. No match returns 0.
        for (int i = 1; i < response.getParametersCount(); i += fieldsCount) {
            if (new String(response.getParameters()[i + 2]).equalsIgnoreCase(franchiseCode)) {
                profileId = Integer.parseInt(new String(response.getParameters()[i]));
                break;
            }
        }
        return profileId;
    }

    /**
     * Sends REQ_HELLO, then REQ_PROFILE with the shared profileId, both with message format "2";
     * each reply must be REQ_LOGON_HANDSHAKE with at least two parameters, or the client is
     * disconnected and LocalSecurityFranchiseSupportException thrown.
     */
    private MASLicenseProfile getProfile(String franchise) {
        MASMessage request = new MASMessage(MASMessage.MessageType.REQ_HELLO, (franchise).getBytes(), new String(masMessageFormat).getBytes());
        MASMessage response = masClient.sendMessageAndWait(request);
        if (response != null && MASMessage.MessageType.REQ_LOGON_HANDSHAKE.equals(response.getMessageType())
                && response.getParametersCount() > 1) {
            request = new MASMessage(MASMessage.MessageType.REQ_PROFILE, String.valueOf(profileId).getBytes(), new String(masMessageFormat).getBytes());
            response = masClient.sendMessageAndWait(request);
            if (response != null && MASMessage.MessageType.REQ_LOGON_HANDSHAKE.equals(response.getMessageType())
                    && response.getParametersCount() > 1) {
                MASLicenseProfile licenseProfile = getLicenseProfile(response, franchise);
                return licenseProfile;
            } else {
                masClient.disconnect();
                throw new LocalSecurityFranchiseSupportException();
            }
        } else {
            masClient.disconnect();
            throw new LocalSecurityFranchiseSupportException();
        }
    }

    /**
     * Reads fixed positions of the REQ_PROFILE reply: index 1 must equal the franchise's numeric
     * ID, index 0 holds '|'-separated fields starting with the serial number, and indices 2 to 5,
     * 13, 15 and 16 give price level, data and app languages, region, market, dealer type and
     * category.
     */
    private MASLicenseProfile getLicenseProfile(MASMessage response, String franchiseCode) {
        LocalSecurityFranchise franchise = LocalSecurityFranchise.mapFranchise(franchiseCode);
        String franchiseId = new String(response.getParameters()[1]);
        if (Integer.parseInt(franchiseId) != franchise.getFranchiseID()) {
            throw new LocalSecurityFranchiseSupportException();
        }

        MASLicenseProfile licenseProfile = new MASLicenseProfile();
        licenseProfile.innerSetFranchise(franchiseCode);
        licenseProfile.setLocalSecurityType(LocalSecurityType.MAS);

        String[] dongleInfo = new String(response.getParameters()[0]).split("\\" + String.valueOf(separator));
        long serialNumber = Long.parseLong(dongleInfo[0]);
        String dongleUUID = dongleInfo[1];
        int result = Integer.parseInt(dongleInfo[2]);


        licenseProfile.innerSetSerialNumber(serialNumber);
        licenseProfile.innerSetPriceLevel(getInt(response.getParameters()[2]));
        licenseProfile.innerSetDataLanguage(new String(response.getParameters()[3]));
        licenseProfile.innerSetAppLanguage(getInt(response.getParameters()[4]));
        licenseProfile.innerSetRegion(getInt(response.getParameters()[5]));
        licenseProfile.innerSetMarket(Long.parseLong(new String(response.getParameters()[13])));
        licenseProfile.innerSetDealerType(new String(response.getParameters()[15]));
        // Only "N" or "F", in any case, set a category, as 0 or 1; any other value leaves it
        // unset.
        int dealerCategory = getDealerCategory(response.getParameters()[16]);
        if (dealerCategory != -1) {
            licenseProfile.innerSetDealerCategory(dealerCategory);
        }

        // Indices 18 to 20 are read per franchise: the first case maps all three, the second maps
        // 18 and 19 and uses a fixed one-entry vehicle list, and other franchises leave support
        // unset.
        switch (franchise) {
            case HYW:
                licenseProfile.innerSetDataSupport(HYWRegion.mapDataSupport(getInt(response.getParameters()[18])));
                licenseProfile.innerSetCatalogueSupport(HYWCatalogueSupport.mapCatalogueSupport(getInt(response.getParameters()[19])));
                licenseProfile.innerSetVehicleSupport(HYWVehicleSupport.mapVehicleSupport(getInt(response.getParameters()[20])));
                break;
            case KIA:
                licenseProfile.innerSetDataSupport(KIARegion.mapDataSupport(getInt(response.getParameters()[18])));
                licenseProfile.innerSetCatalogueSupport(KIACatalogueSupport.mapCatalogueSupport(getInt(response.getParameters()[19])));
                List<String> vehicleSupport = new ArrayList<String>();
                vehicleSupport.add("KIA");
                licenseProfile.innerSetVehicleSupport(vehicleSupport);
                break;
            default:
        }

        return licenseProfile;
    }

    private int getDealerCategory(byte[] data) {
        int result = -1;
        String category = new String(data);
        if (category.equalsIgnoreCase("N")) {
            result = 0;
        } else if (category.equalsIgnoreCase("F")) {
            result = 1;
        }
        return result;
    }

    /**
     * Trims surrounding whitespace before parsing, so " 3 " gives 3; fields passed straight to
     * Integer.parseInt or Long.parseLong get no trimming.
     */
    private int getInt(byte[] data) {
        String temp = new String(data);
        return Integer.parseInt(temp.trim());
    }
}
