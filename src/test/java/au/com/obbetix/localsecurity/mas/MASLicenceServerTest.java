/*
 * Runs LocalSecurityManager, MASSecurity and MASUDPBroadcast against a MASStandInServer on the
 * loopback address, which answers discovery and probes and refuses all other requests. The class
 * setup writes the settings file before any call and starts one server. The tests share that
 * server and the saved settings, and the class cleanup deletes the settings and validation files.
 * Every licence operation is expected to fail or to return its empty value.
 */
package au.com.obbetix.localsecurity.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.com.obbetix.localsecurity.LocalSecurityManager;
import au.com.obbetix.localsecurity.LocalSecuritySettingsTest;
import au.com.obbetix.localsecurity.ValidationFiles;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityInitialisationException;
import au.com.obbetix.localsecurity.mas.exceptions.LocalSecurityMASConnectionException;
import au.com.obbetix.localsecurity.mas.exceptions.LocalSecurityUnknownHostException;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the library against the licence server stand-in, which refuses every licence.
 */
public class MASLicenceServerTest {

    /**
     * Differs from the server's default TCP port, so when the saved settings and the discovery
     * results show this port, it can only have come from the reply.
     */
    private static final int port = 49995;
    /**
     * Static so that the discovery test can replace it after stopping it, leaving stopServer to
     * stop whichever instance is current.
     */
    private static MASStandInServer server;

    /**
     * The saved settings name the MAS type at a port where nothing listens, so the service falls
     * back to the broadcast.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Files.write(LocalSecuritySettingsTest.settingsFile.toPath(), "<localSecurity><type key=\"2\"/><mas mas_ip=\"127.0.0.1\" mas_port=\"1\"/></localSecurity>".getBytes());
        server = new MASStandInServer(port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        LocalSecuritySettingsTest.settingsFile.delete();
        ValidationFiles.deleteAll();
    }

    @Test
    public void theLibraryFindsTheServerAndEachLicenceIsRefused() throws Exception {
        // A refused acquisition yields an empty string rather than an exception.
        assertEquals("", LocalSecurityManager.acquireLicense("HYW", "s1", "127.0.0.1"));
        String saved = new String(Files.readAllBytes(LocalSecuritySettingsTest.settingsFile.toPath()));
        // Afterwards the settings file holds the discovered port in place of port 1. The file
        // content is the failure message.
        assertTrue(saved, saved.contains("key=\"2\"") && saved.contains("mas_ip=\"127.0.0.1\"") && saved.contains("mas_port=\"" + port + "\""));

        // A known and an unknown franchise code both give null, while KIA makes getSecurityInfo
        // throw.
        assertNull(LocalSecurityManager.getLicenseProfile("HYW", ""));
        assertNull(LocalSecurityManager.getLicenseProfile("XYZ", ""));
        assertThrows(LocalSecurityInitialisationException.class, () -> LocalSecurityManager.getSecurityInfo("KIA"));
        // Unknown licence ids give false for both release and renewal.
        assertFalse(LocalSecurityManager.releaseLicense("unknown"));
        assertFalse(LocalSecurityManager.renewLicense("unknown"));

        // The date check returns false even after this validation file is written.
        ValidationFiles.write("mclang03.dll", "1.00", true, "1");
        assertFalse(LocalSecurityManager.isDisabledDongleFileValidDate());
    }

    @Test
    public void discoveryFindsTheServerOnlyWhileItRuns() throws Exception {
        assertTrue(MASUDPBroadcast.getInstance().isMASOnLine());
        assertEquals("127.0.0.1", MASUDPBroadcast.getInstance().getMASIPAddress());
        assertEquals(port, MASUDPBroadcast.getInstance().getMASPort());

        // Once the server stops, discovery reports it off line. A new one is started so that later
        // tests and stopServer still have a server, whatever order JUnit runs the tests in.
        server.stop();
        assertFalse(MASUDPBroadcast.getInstance().isMASOnLine());
        server = new MASStandInServer(port);
    }

    @Test
    public void theConversationProbesThenIsRefused() throws Exception {
        MASSecurity security = new MASSecurity("127.0.0.1", port);
        // The refusal reaches the client as a connection exception for both the profile and the
        // consumption request, but as a NumberFormatException from getSerialNumber.
        assertThrows(LocalSecurityMASConnectionException.class, () -> security.getLicenseProfile("HYW"));
        assertThrows(LocalSecurityMASConnectionException.class, () -> security.consumeLicense(new CurrentMASClient("127.0.0.1", port, "s1", "127.0.0.1")));
        assertThrows(NumberFormatException.class, security::getSerialNumber);
        // Nothing listens on port 1, and the constructor itself fails with the unknown-host
        // exception.
        assertThrows(LocalSecurityUnknownHostException.class, () -> new MASSecurity("127.0.0.1", 1));
    }
}
