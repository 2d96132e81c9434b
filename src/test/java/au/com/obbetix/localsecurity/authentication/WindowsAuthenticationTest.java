/*
 * Checks WindowsAuthenticationFilter and WindowsAuthenticationUtilities against the
 * useWindowsAuthentication system property. Each request is a dynamic proxy that records every
 * method name called on it, so a test can tell whether the filter looked at the request at all.
 * The chain records each request passed on to it. After every test the property is removed and the
 * filter's static field is reset, because the filter reads the flag once and keeps it.
 */
package au.com.obbetix.localsecurity.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/**
 * The flag comes from the system property that the stand-in ConfigurationManager reads.
 */
public class WindowsAuthenticationTest {

    /**
     * The property name is the config class name followed by ".useWindowsAuthentication".
     */
    private static final String flag = WindowsAuthenticationConfigData.class.getName() + ".useWindowsAuthentication";
    private final List<String> requestCalls = new ArrayList<String>();
    private final List<ServletRequest> passedOn = new ArrayList<ServletRequest>();
    private final FilterChain chain = (request, response) -> passedOn.add(request);

    /**
     * A request that records the methods called on it, with the given principal name.
     */
    private HttpServletRequest request(String principalName) {
        // A null name gives a null principal, that is, a request with no authenticated user.
        Principal principal = principalName == null ? null : () -> principalName;
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    requestCalls.add(method.getName());
                    switch (method.getName()) {
                        case "getUserPrincipal": return principal;
                        // getContentLength returns an int, and a proxy answering null for a
                        // primitive return type throws NullPointerException on unboxing, so it
                        // answers 0.
                        case "getContentLength": return 0;
                        default: return null;
                    }
                });
    }

    private static HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(WindowsAuthenticationTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> null);
    }

    @After
    public void clearTheFlag() {
        System.clearProperty(flag);
        // Setting the filter's static field back to null makes the next filter read the property
        // again.
        WindowsAuthenticationFilter.useWindowsAuthentication = null;
    }

    @Test
    public void withTheFlagOnRequestsGoThroughNegotiate() throws Exception {
        System.setProperty(flag, "true");
        HttpServletRequest request = request(null);
        new WindowsAuthenticationFilter().doFilter(request, response(), chain);
        // Negotiate calls getMethod on the request, which the flag-off path never does.
        assertTrue("Negotiate reads the request", requestCalls.contains("getMethod"));
        assertSame("off Windows Negotiate passes it on", request, passedOn.get(0));

        // Setting the property to false after the first filter ran still leaves Negotiate in use,
        // because the value read first is kept until clearTheFlag resets it.
        System.setProperty(flag, "false");
        requestCalls.clear();
        new WindowsAuthenticationFilter().doFilter(request(null), response(), chain);
        assertTrue("the flag is read once and kept", requestCalls.contains("getMethod"));
    }

    @Test
    public void withTheFlagOffRequestsGoStraightDownTheChain() throws Exception {
        HttpServletRequest request = request(null);
        new WindowsAuthenticationFilter().doFilter(request, response(), chain);
        assertSame(request, passedOn.get(0));
        // With the flag off, the filter passes the request on without calling any of its methods.
        assertTrue(requestCalls.isEmpty());
    }

    @Test
    public void theUsernameLosesItsDomainOnlyWithTheFlagOn() {
        assertEquals("bob", WindowsAuthenticationUtilities.replaceUsernameIfNeeded("bob", request("DOMAIN\\alice")));
        // With the flag off, the principal is never read and the given username comes back
        // unchanged.
        assertFalse(requestCalls.contains("getUserPrincipal"));

        System.setProperty(flag, "true");
        // With the flag on, the principal's name replaces the given username, minus any domain
        // before the backslash. A name without a domain is used as it is, and a request with no
        // principal keeps the given username.
        assertEquals("alice", WindowsAuthenticationUtilities.replaceUsernameIfNeeded("bob", request("DOMAIN\\alice")));
        assertEquals("alice", WindowsAuthenticationUtilities.replaceUsernameIfNeeded("bob", request("alice")));
        assertEquals("bob", WindowsAuthenticationUtilities.replaceUsernameIfNeeded("bob", request(null)));
    }
}
