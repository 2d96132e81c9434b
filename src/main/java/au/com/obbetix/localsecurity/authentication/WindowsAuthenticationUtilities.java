/*
 * When Windows authentication is enabled, replaces a caller-supplied username with the request
 * principal's name, minus any domain prefix; otherwise the username comes back unchanged. Unlike
 * the filter, this reads the flag from configuration on every call.
 */
package au.com.obbetix.localsecurity.authentication;

import au.com.obbetix.configuration.ConfigurationManager;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WindowsAuthenticationUtilities {

    private static final Logger log = Logger.getLogger(WindowsAuthenticationUtilities.class);

    public static String replaceUsernameIfNeeded(String username, HttpServletRequest request) {
        if (((WindowsAuthenticationConfigData)ConfigurationManager.get(WindowsAuthenticationConfigData.class)).getUseWindowsAuthentication()) {
            try {
                System.out.println("------------------------------------------------------------------");
                System.out.println("");
                // A null principal throws inside the try before username is reassigned, so the
                // warning is logged and the original username is returned.
                Principal userPrincipal = request.getUserPrincipal();
                username = userPrincipal.getName();
                System.out.println("(REST Service) User is " + username);
                System.out.println("");
                System.out.println("------------------------------------------------------------------");
                if (username.indexOf("\\") > 0)
                {
                    username = username.substring(username.indexOf("\\")+1);
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        return username;
    }
}
