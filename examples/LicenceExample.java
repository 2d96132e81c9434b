import au.com.obbetix.localsecurity.LicenseProfile;
import au.com.obbetix.localsecurity.LocalSecurityInfo;
import au.com.obbetix.localsecurity.LocalSecurityManager;

import java.util.concurrent.Callable;

/**
 * Calls the library as the hosting web service does: for each franchise code on the command line,
 * acquire a licence, read the profile and the security info, and release the licence; then check
 * the disabled-dongle file date.
 */
public class LicenceExample {

    public static void main(String[] args) {
        for (String franchise : args) {
            System.out.println("== " + franchise);
            String license = show("acquireLicense", () -> LocalSecurityManager.acquireLicense(franchise, "example-session", "127.0.0.1"));
            LicenseProfile profile = show("getLicenseProfile", () -> LocalSecurityManager.getLicenseProfile(franchise, license));
            if (profile != null) {
                System.out.println("  profile: serial " + profile.getSerialNumber() + ", market " + profile.getMarket().getA2()
                        + ", licences " + profile.getNumberOfLicence());
            }
            LocalSecurityInfo info = show("getSecurityInfo", () -> LocalSecurityManager.getSecurityInfo(franchise));
            if (info != null) {
                System.out.println("  security info: serial " + info.getSerialNumber() + ", type " + info.getSecurityType());
            }
            show("releaseLicense", () -> LocalSecurityManager.releaseLicense(license));
        }
        show("isDisabledDongleFileValidDate", LocalSecurityManager::isDisabledDongleFileValidDate);
    }

    /**
     * Prints the call's result, or its exception's message, and returns the result (null on an
     * exception).
     */
    private static <T> T show(String call, Callable<T> work) {
        try {
            T result = work.call();
            System.out.println("  " + call + ": " + (result instanceof String && ((String) result).isEmpty() ? "\"\" (no licence)" : result));
            return result;
        } catch (Exception exception) {
            System.out.println("  " + call + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return null;
        }
    }
}
