/*
 * Holds the configuration flag that switches Windows authentication on or off for the filter and
 * the username utilities.
 */
package au.com.obbetix.localsecurity.authentication;

import au.id.loone.util.ConfigData;

public class WindowsAuthenticationConfigData extends ConfigData {
    private boolean useWindowsAuthentication;

    public boolean getUseWindowsAuthentication() {
        return this.useWindowsAuthentication;
    }

    public void setUseWindowsAuthentication(boolean useWindowsAuthentication) {
        this.useWindowsAuthentication = useWindowsAuthentication;
    }
}
