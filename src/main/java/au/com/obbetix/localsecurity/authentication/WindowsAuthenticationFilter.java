/*
 * Servlet filter that runs the waffle Negotiate authentication of its superclass only when
 * WindowsAuthenticationConfigData enables it, and otherwise passes each request straight down the
 * chain. The flag is read from ConfigurationManager on the first request and cached in a static
 * field that all instances of the filter share.
 */
package au.com.obbetix.localsecurity.authentication;

import au.com.obbetix.configuration.ConfigurationManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

import waffle.servlet.NegotiateSecurityFilter;

public class WindowsAuthenticationFilter extends NegotiateSecurityFilter {

    private static final Logger log = Logger.getLogger(WindowsAuthenticationFilter.class);

    /**
     * Null means the flag has not been read yet. Once set, nothing here clears it, so a changed
     * configuration takes effect only when the class is loaded again.
     */
    static Boolean useWindowsAuthentication = null;

    static boolean initialized = false;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (this.isUsingWindowsAuthentication()){
            super.doFilter(servletRequest, servletResponse, filterChain);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    private boolean isUsingWindowsAuthentication(){
        // The first call loads the flag and logs which mode is active; every later call returns
        // the cached value without consulting configuration.
        if (WindowsAuthenticationFilter.useWindowsAuthentication == null) {
            WindowsAuthenticationFilter.useWindowsAuthentication = ((WindowsAuthenticationConfigData)ConfigurationManager.get(WindowsAuthenticationConfigData.class)).getUseWindowsAuthentication();
            if (WindowsAuthenticationFilter.useWindowsAuthentication) {
                log.info("Windows Authentication will be used for this server. It can be turned off using the following configuration: au.com.obbetix.localsecurity.authentication.WindowsAuthenticationConfigData.useWindowsAuthentication=false");
            } else {
                log.info("Windows Authentication is turned off. It can be turned on using the following configuration: au.com.obbetix.localsecurity.authentication.WindowsAuthenticationConfigData.useWindowsAuthentication=true");
            }
        }
        return WindowsAuthenticationFilter.useWindowsAuthentication;
    }
}
