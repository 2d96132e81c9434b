/*
 * Points catalina.home at a folder with no dongle drivers and checks that acquireLicense then
 * fails with the message for no licence source found.
 */
package au.com.obbetix.localsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import au.com.obbetix.localsecurity.exceptions.LocalSecurityInitialisationException;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * catalina.home holds no dongle drivers, so neither dongle library loads (a JVM of its own).
 */
public class NoDongleDriverTest {

    @BeforeClass
    public static void homeWithoutDrivers() throws Exception {
        // The "home" child of a fresh temporary folder is never created, so nothing can be loaded
        // from it.
        File home = new File(Files.createTempDirectory("nodriver").toFile(), "home");
        System.setProperty("catalina.home", home.getAbsolutePath());
    }

    @Test
    public void dongleSearchesFailWithoutDriversAndNoSourceIsFound() {
        LocalSecurityInitialisationException refused = assertThrows(LocalSecurityInitialisationException.class,
                () -> LocalSecurityManager.acquireLicense("HYW", "s1", "127.0.0.1"));
        assertEquals("Failed to find a Licence Service!", refused.getMessage());
    }
}
